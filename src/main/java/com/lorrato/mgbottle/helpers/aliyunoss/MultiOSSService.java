/*
 * Uploads a list of local files to one OSS bucket in parallel and reports combined progress and a
 * single final outcome. asyncUpload resets the per-run state, sums the file sizes, then submits
 * one put request per node index. The SDK callbacks record each index's bytes sent, object key or
 * failure in maps shared across threads. Each finished request, success or failure, bumps a
 * counter under the instance lock, and when the counter reaches the node count checkResult calls
 * onSuccess or onFailure once. retry resubmits only the failed indices, and object keys are
 * returned in node order.
 */
package com.lorrato.mgbottle.helpers.aliyunoss;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.lorrato.mgbottle.core.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MultiOSSService {
    private OSS oss;
    /**
     * Sum of the sizes of the nodes' files that existed when asyncUpload began; it is the total in
     * every progress report.
     */
    private long alltTotalSize = 0;

    /**
     * Text of the most recent failure; a later failure overwrites an earlier one.
     */
    private String errorInfo = "";
    /**
     * Maps each node index whose upload succeeded to its object key; it is concurrent because SDK
     * callbacks write to it from their own threads.
     */
    private Map<Integer, String> uploadedObjectKeyMaps = new ConcurrentHashMap<>();
    /**
     * Indices of failed uploads, added and swapped only while holding the instance lock.
     */
    private List<Integer> errorIndexs = new ArrayList<>();
    /**
     * Count of requests that finished either way; checkResult reports once it equals the node
     * count.
     */
    private int executedCount = 0;
    private String bucket, callbackURL;
    /**
     * Bytes sent so far for each node index, summed on every progress event.
     */
    private Map<Integer, Long> uploadedSizesMap = new ConcurrentHashMap<>();

    /**
     * onFailure gets the latest error text and the keys of the uploads that did succeed, in node
     * order.
     */
    public interface MultiOSSUploadCallback {
        void onSuccess(List<String> objectKeys);
        void onFailure(String errorInfo, List<String> objectKeys);
        void onProgress(long progress, long total);
    }

    private MultiOSSUploadCallback callback;

    /**
     * Pairs a local file path with the name used as the object key in the bucket.
     */
    public static class Node {
        private String filePath;
        private String saveName;
        public Node(String filePath, String saveName) {
            this.filePath = filePath;
            this.saveName = saveName;
        }
    }

    private List<Node> nodes;
    /**
     * Builds the client with 15 s connect and socket timeouts, at most 6 concurrent requests and 2
     * retries, fetching credentials through STSGetter.
     */
    public MultiOSSService(Context context, String endPoint, String bucket, String stsServer, String callbackURL) {
        this.bucket = bucket;
        this.callbackURL = callbackURL;
        // 构造OSSClient对象，可以做为一个全局变量
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxConcurrentRequest(6);
        conf.setMaxErrorRetry(2);
        oss = new OSSClient(context, endPoint, new STSGetter(stsServer, context), conf);
    }


    /**
     * An empty list submits nothing, so no callback fires.
     */
    public void asyncUpload(List<Node> nodes, MultiOSSUploadCallback callback) {
        this.nodes = nodes;
        this.callback = callback;
        // A second round on the same service starts from nothing.
        executedCount = 0;
        uploadedObjectKeyMaps.clear();
        uploadedSizesMap.clear();
        errorIndexs = new ArrayList<>();
        // Computed before any request starts, so the first progress report already carries the
        // full total.
        alltTotalSize = totalSize();
        loopUpload();
    }

    /**
     * Starts an empty error list, then submits each failed index again; they count as unfinished.
     */
    public synchronized void retry() {
        List<Integer> failedIndexs = errorIndexs;
        errorIndexs = new ArrayList<>();
        // Lowering the count by the number resubmitted makes checkResult wait for them again; e.g.
        // with 5 nodes and 2 failed the count drops from 5 to 3, and the report comes when both
        // retries finish.
        executedCount -= failedIndexs.size();
        for (int i = 0; i < failedIndexs.size(); i++) {
            upload(failedIndexs.get(i));
        }
    }

    public List<String> getUploadedObjectkeys() {
        return getSortObjectKeys();
    }

    private void loopUpload() {
        for(int i = 0; i < nodes.size(); i++){
            LogUtil.d("loopUpload", "saveName: " + nodes.get(i).saveName);
            upload(i);
        }
    }

    private void upload(final int i) {
        // Resetting this index to zero drops bytes from an earlier attempt out of the sum until
        // new progress arrives.
        uploadedSizesMap.put(i, 0l);
        Node node = nodes.get(i);

        PutObjectRequest put = new PutObjectRequest(bucket, node.saveName, node.filePath);
        // A server callback is requested only when a callback URL is set, and its body is sent
        // empty.
        if (!TextUtils.isEmpty(callbackURL))
        {
            put.setCallbackParam(new HashMap<String, String>() {
                {
                    put("callbackUrl", callbackURL);
                    put("callbackBody", "");
                }
            });
        }
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {

                // Each event stores this index's bytes and sums all indices; e.g. 100 bytes at
                // index 0 and 250 at index 1 report 350 of the total.
                uploadedSizesMap.put(i, currentSize);

                long progress = 0;
                Set<Integer> keys = uploadedSizesMap.keySet();
                for (Integer key : keys) {
                    progress += uploadedSizesMap.get(key);
                }
                if (callback != null) {
                    callback.onProgress(progress, alltTotalSize);
                }
            }
        });
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // The lock makes the increment and the completion check one step, so two requests
                // finishing together cannot both miss the final count or both see it.
                synchronized (MultiOSSService.this) {
                    executedCount++;
                    uploadedObjectKeyMaps.put(i, request.getObjectKey());
                    checkResult();
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                    errorInfo = clientExcepion.toString();
                }
                // When both exceptions are present the service exception's text wins, because it
                // is assigned last.
                if (serviceException != null) {
                    // 服务异常
                    LogUtil.e("ErrorCode", serviceException.getErrorCode());
                    errorInfo = serviceException.toString();
                }
                LogUtil.e("errorInfo", errorInfo);
                synchronized (MultiOSSService.this) {
                    executedCount++;
                    errorIndexs.add(i);
                    checkResult();
                }
            }
        });
    }

    /**
     * Runs under the instance lock and does nothing until every request has finished. It then
     * succeeds only if every index has a key, and otherwise reports failure with the keys gathered
     * so far.
     */
    private void checkResult() {
        LogUtil.d("checkResult", "check");
        if (executedCount < nodes.size()) {
            return;
        }
        LogUtil.d("checkResult", "done");
        List<String> objectKeys = getSortObjectKeys();
        if (uploadedObjectKeyMaps.size() == nodes.size()) {
            if (callback != null) {
                callback.onSuccess(objectKeys);
            }
        } else {
            if (callback != null) {
                callback.onFailure(errorInfo, objectKeys);
            }
        }
    }

    private List<String> getSortObjectKeys() {
        // Sorting the indices returns keys in node order with failed entries skipped; e.g.
        // successes at 2 and 0 yield key0 then key2.
        Object[] array = uploadedObjectKeyMaps.keySet().toArray();
        Arrays.sort(array);

        List<String> keys = new ArrayList<>();
        for (int i = 0; i < array.length; i++) {
            int index = (int) array[i];
            keys.add(uploadedObjectKeyMaps.get(index));
        }
        return keys;
    }

    /**
     * Files that do not exist add nothing to the total.
     */
    private long totalSize() {
        long total = 0;
        for (Node node : nodes) {
            File file = new File(node.filePath);
            if (file.exists()) {
                total += file.length();
            }
        }
        return total;
    }

}
