/*
 * Stand-in for the backend SDK's GetCallback (com.calralix.cloud.mb). Written from the callers in
 * this project.
 */
package com.calralix.cloud.mb;

/**
 * オブジェクト取得の結果を受け取るコールバック。
 */
public abstract class GetCallback {
    /**
     * @param object 取得したオブジェクト（見つからない場合や失敗時はnull）
     * @param e 失敗時のエラー、成功時はnull
     */
    public abstract void done(NCMBObject object, NCMBException e);

    void internalDone(NCMBObject object, NCMBException e) {
        done(object, e);
    }
}
