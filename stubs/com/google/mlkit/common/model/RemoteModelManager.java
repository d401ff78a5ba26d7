// Stand-in for ML Kit's RemoteModelManager, written for this project: nothing is downloaded; it keeps an
// in-process set of the models recorded as downloaded, lists them by class and deletes records.
package com.google.mlkit.common.model;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteModelManager {
    private static final RemoteModelManager INSTANCE = new RemoteModelManager();
    private final Set<Object> models = ConcurrentHashMap.newKeySet();

    private RemoteModelManager() {}

    public static RemoteModelManager getInstance() {
        return INSTANCE;
    }

    public <T> Task<Set<T>> getDownloadedModels(Class<T> type) {
        Set<T> result = new HashSet<>();
        for (Object m : models) if (type.isInstance(m)) result.add(type.cast(m));
        return Tasks.forResult(result);
    }

    public Task<Void> deleteDownloadedModel(Object model) {
        // Only forgets the record, where ML Kit deletes the model's files from the device.
        models.remove(model);
        return Tasks.forResult(null);
    }

    /** Not in ML Kit: the translator records its models here when "downloading" them. */
    public void addDownloadedModel(Object model) {
        models.add(model);
    }
}
