/*
 * Stand-in for the backend SDK's FindCallback (com.calralix.cloud.mb). Written from the callers
 * in this project.
 */
package com.calralix.cloud.mb;

import java.util.List;

/**
 * 検索の結果を受け取るコールバック。
 */
public abstract class FindCallback {
    /**
     * @param results 見つかったNCMBObjectのリスト（失敗時はnull）
     * @param e 失敗時のエラー、成功時はnull
     */
    public abstract void done(List<NCMBObject> results, NCMBException e);

    void internalDone(List results, NCMBException e) {
        done(results, e);
    }
}
