package jp.co.talrovo.vamarketlib;

/**
 * Resources of the library's notifications.
 */
public class NotificationResources {
	
	/** Icon of the ongoing download notification. */
	public static final int __vamarketlib__dl_notification = R.drawable.__vamarketlib__dl_notification;

}
