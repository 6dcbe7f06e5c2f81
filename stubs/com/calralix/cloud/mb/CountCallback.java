/*
 * Stand-in for the backend SDK's CountCallback (com.calralix.cloud.mb). Written from the callers
 * in this project.
 */
package com.calralix.cloud.mb;

/**
 * 件数取得の結果を受け取るコールバック。
 */
public abstract class CountCallback {
    /**
     * @param count 件数（失敗時は0）
     * @param e 失敗時のエラー、成功時はnull
     */
    public abstract void done(int count, NCMBException e);

    void internalDone(Integer count, NCMBException e) {
        done(count == null ? 0 : count, e);
    }
}
