/*
 * Turns JSON command arrays into tasks that run strictly one after another on the
 * BackgroundGeolocation thread pool. enqueue parses each [action, payload] pair into a CommandTask
 * and appends it to a shared static list, guarded by that list's monitor. It then starts a drain
 * only if the draining flag was false. drainQueue pops the head, and execute submits it with a
 * Callback whose onSuccess and onError both call drainQueue again, so the next task starts only
 * after the previous one reports. run matches the action name to a handler, which checks the
 * payload, calls BackgroundGeolocation, TSConfig, TrackingService or TSLog, and reports through
 * that callback.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one parsed command; execute fills in the context and callback just before
 * submitting the task, and run relies on both being set.
 */
public class CommandTask implements Runnable {

    private static final String COMMAND_PREFIX = Application.decodeString("");
    public static final String LOG_TAG = Application.decodeString("");

    private String action;
    /**
     * Second element of the command array, or null when the array has only one element; handlers
     * cast it only after checkPayload confirms its exact class.
     */
    private Object payload = null;
    /**
     * Weak so a queued or running command does not keep the Context alive; getContext turns a
     * cleared reference into a CommandException.
     */
    private WeakReference<Context> contextRef;
    /**
     * Completion hook from drainQueue; each handler must call it once per run, because the queue
     * only advances from inside it and draining stays true otherwise.
     */
    private Callback callback;

    /**
     * FIFO list of commands not yet started, shared by all callers; it is read and written only
     * inside blocks synchronized on the list itself.
     */
    private static final List<CommandTask> pendingCommands = new ArrayList<>();
    /**
     * True from the moment a drain chain starts until drainQueue finds the list empty;
     * compareAndSet in enqueue keeps a second chain from starting alongside it.
     */
    private static final AtomicBoolean draining = new AtomicBoolean(false);

    interface Callback {
        void onSuccess();
        void onError(CommandException error);
    }

    /**
     * The text is kept in its own field and exposed through toString, which is what the log calls
     * below use.
     */
    static class CommandException extends Exception {
        private String message;
        CommandException(String message) {
            this.message = message;
        }
        @Override
        public String toString() { return Application.decodeString("") + message; }
    }

    /**
     * Element 0 becomes the action and element 1, only if present, the payload; a missing action
     * becomes a CommandException, which addToQueue logs before dropping the command.
     */
    private CommandTask(JSONArray j) throws CommandException {
        try {
            action = j.getString(0);
            if (j.length() > 1) {
                payload = j.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.decodeString(""));
        }
    }

    /**
     * Queues a single command or an array of commands; queued commands run one after another.
     * @param context Android context
     * @param data A single command or an array of commands
     */
    public static void enqueue(Context context, JSONArray data) {
        synchronized (pendingCommands) {
            try {
                // The type of the first element decides the shape: [["x", true], ["y"]] is read as
                // two commands, while ["x", true] is one. An empty data array throws here and is
                // only logged.
                if (data.get(0).getClass() == JSONArray.class) {
                    int numCommands = data.length();
                    for (int i = 0; i < numCommands; i++) {
                        JSONArray commandData = data.getJSONArray(i);
                        // A malformed entry is logged and skipped inside addToQueue, so the
                        // remaining entries are still queued.
                        addToQueue(commandData);
                    }
                } else {
                    addToQueue(data);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.decodeString("") + e.getMessage()));
            }
        }

        // Only the caller that flips the flag from false to true starts draining; if a chain is
        // already running, it reaches the new tasks itself.
        if (draining.compareAndSet(false, true)) {
            drainQueue(context);
        }
    }

    /**
     * Called only while enqueue holds the list's lock.
     */
    private static void addToQueue(JSONArray data) {
        try {
            CommandTask task = new CommandTask(data);
            pendingCommands.add(task);
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    /**
     * Takes the head task under the lock and submits it; the callback re-enters this method after
     * the task finishes, so the chain advances through callbacks rather than a loop.
     */
    private static void drainQueue(Context context) {
        synchronized (pendingCommands) {
            if (pendingCommands.isEmpty()) {
                // The flag is cleared while the lock is still held, so a later enqueue starts a
                // fresh chain.
                draining.set(false);
                return;
            }
            final CommandTask task = pendingCommands.remove(0);
            task.execute(context, new Callback() {
                @Override
                public void onSuccess() {
                    drainQueue(context);
                }

                @Override
                public void onError(CommandException error) {
                    // A failed command is logged and the chain moves on, so one error does not
                    // block later commands.
                    TSLog.logger.error(TSLog.error(error.toString() + Application.decodeString("")), error);
                    drainQueue(context);
                }
            });
        }
    }

    /**
     * Both fields are stored before the task goes to the pool because run reads them on the pool
     * thread.
     */
    private void execute(Context context, Callback callback) {
        contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * Check the expected type of payload
     * @param expected Expected class
     */
    @SneakyThrows
    private void checkPayload(Class expected) {
        // @SneakyThrows lets this throw the checked CommandException undeclared; run's catch turns
        // it into onError before the handler touches any state.
        if (payload == null) {
            throw new CommandException(action + Application.decodeString("") + expected + Application.decodeString(""));
        }
        // Exact class comparison: an Integer payload sent to a Boolean command, or a subclass of
        // the expected type, is rejected.
        if (payload.getClass() != expected) {
            throw new CommandException(action + Application.decodeString("") + expected + Application.decodeString("") + payload.getClass().toString());
        }
    }

    @SneakyThrows
    private Context getContext() {
        Context ctx = contextRef.get();
        // The referent can be collected while the task waits in the queue; the command then fails
        // instead of running with no context.
        if (ctx == null) {
            throw new CommandException(Application.decodeString(""));
        }
        return ctx;
    }

    private void changePace() {
        checkPayload(Boolean.class);

        Context context = getContext();
        final BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        final TSConfig config = TSConfig.getInstance(context);

        boolean isMoving = (Boolean) payload;
        // Already in the requested state: success is reported at once without calling changePace.
        if (config.getIsMoving() != isMoving) {
            bgGeo.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }
                @Override
                public void onFailure(String s) {
                    callback.onError(new CommandException(s));
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Success or failure comes from the stop callback.
     */
    private void stop() {
        BackgroundGeolocation instance = BackgroundGeolocation.getInstance(getContext());
        instance.stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void applyTrackingMode(final int trackingMode) {
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);

        // Both values are read before setTrackingMode below; computed afterwards,
        // trackingModeChanged would always be false.
        boolean wasEnabled = config.getEnabled();
        boolean trackingModeChanged = (config.getTrackingMode() != trackingMode);

        // Update TrackingMode in TSConfig but don't transition state here.
        config.setTrackingMode(trackingMode);

        // Success is reported on the first location delivered; an Integer error code becomes the
        // exception's message.
        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                callback.onSuccess();
            }

            @Override
            public void onError(Integer error) {
                callback.onError(new CommandException(error.toString()));
            }
        };

        // Tracking mode changed while enabled: hand the new mode to the TrackingService.
        if (trackingModeChanged && wasEnabled) {
            // For example, tracking enabled in mode 1 and this call with 0 takes this branch; a
            // disabled tracker, or an unchanged mode, goes to start instead.
            TrackingService.changeTrackingMode(context, trackingMode, locationCallback);
        } else {
            TrackingService.start(context, locationCallback);
        }
    }

    private void removeGeofence() {
        checkPayload(String.class);

        Context context = getContext();
        // The payload has been checked to be a String, so valueOf yields it unchanged.
        String identifier = String.valueOf(payload);

        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        bgGeo.removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String e) {
                callback.onSuccess();
            }
        });
    }

    private void removeGeofences() throws CommandException {
        // No payload is treated as an empty identifier list rather than as a type error.
        if (payload == null) {
            payload = new JSONArray();
        }

        checkPayload(JSONArray.class);

        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray array = (JSONArray) payload;
            int len = array.length();
            for (int i = 0; i < len; i++) {
                // Elements are converted with toString, so a numeric id 7 becomes "7".
                String identifier = array.get(i).toString();
                identifiers.add(identifier);
            }
        } catch (JSONException e) {
            // The declared CommandException is reported by run's catch.
            throw new CommandException(e.getMessage());
        }

        Context context = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        bgGeo.removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String e) {
                callback.onSuccess();
            }
        });
    }

    private void updateConfig() {
        checkPayload(JSONObject.class);
        Context context = getContext();

        // The update is applied synchronously, so success is reported right after it returns.
        TSConfig.getInstance(context).updateWithJSONObject((JSONObject) payload);
        callback.onSuccess();
    }

    /**
     * Builds a geofence from its JSON config.
     * @return geofence
     */
    private static TSGeofence buildGeofence(JSONObject config) throws TSGeofence.Exception, JSONException {
        // Only keys present in the JSON are passed to the builder, with the radius narrowed from
        // double to float; build throws TSGeofence.Exception when it rejects the result.
        TSGeofence.Builder builder = new TSGeofence.Builder();

        if (config.has(Application.decodeString(""))) { builder.setIdentifier(config.getString(Application.decodeString(""))); }
        if (config.has(Application.decodeString(""))) { builder.setLatitude(config.getDouble(Application.decodeString(""))); }
        if (config.has(Application.decodeString(""))) { builder.setLongitude(config.getDouble(Application.decodeString(""))); }
        if (config.has(Application.decodeString(""))) { builder.setRadius((float) config.getDouble(Application.decodeString(""))); }
        if (config.has(Application.decodeString(""))) { builder.setNotifyOnEntry(config.getBoolean(Application.decodeString(""))); }
        if (config.has(Application.decodeString(""))) { builder.setNotifyOnExit(config.getBoolean(Application.decodeString(""))); }
        if (config.has(Application.decodeString(""))) { builder.setNotifyOnDwell(config.getBoolean(Application.decodeString(""))); }
        if (config.has(Application.decodeString(""))) { builder.setLoiteringDelay(config.getInt(Application.decodeString(""))); }
        if (config.has(Application.decodeString(""))) { builder.setExtras(config.getJSONObject(Application.decodeString(""))); }
        return builder.build();
    }

    private void addGeofence() {
        checkPayload(JSONObject.class);

        BackgroundGeolocation instance = BackgroundGeolocation.getInstance(getContext());
        try {
            // addGeofence takes no callback here, so success is reported once it returns; JSON or
            // builder errors go to onError.
            TSGeofence geofence = buildGeofence((JSONObject) payload);
            instance.addGeofence(geofence);
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onError(new CommandException(e.getMessage()));
        }
    }

    private void addGeofences() {
        checkPayload(JSONArray.class);
        JSONArray geofences = (JSONArray) payload;

        final List<TSGeofence> tsGeofences = new ArrayList<>();
        // All entries are built before any is added: the first bad entry reports an error and
        // returns, so none of the list is added.
        for (int i = 0; i < geofences.length(); i++) {
            try {
                JSONObject config = geofences.getJSONObject(i);
                TSGeofence geofence = buildGeofence(config);
                tsGeofences.add(geofence);
            } catch (JSONException | TSGeofence.Exception e) {
                callback.onError(new CommandException(e.getMessage()));
                return;
            }
        }

        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
        bgGeo.addGeofences(tsGeofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String e) {
                callback.onError(new CommandException(e));
            }
        });
    }

    private void uploadLog() {
        checkPayload(String.class);
        String url = String.valueOf(payload);
        // The payload string is passed as the upload URL, together with a query from
        // SQLQuery.create().
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void destroyLog() {
        // Success or failure comes from the destroyLog callback.
        BackgroundGeolocation instance = BackgroundGeolocation.getInstance(getContext());
        instance.destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * Run the command.
     */
    @Override
    public void run() {
        // Logs the action and payload before dispatch.
        TSLog.logger.info(Application.decodeString("") + action + Application.decodeString("") + this.payload + Application.decodeString(""));

        try {
            // Action names are matched ignoring case; the first match wins.
            if (action.equalsIgnoreCase(Application.decodeString(""))) {
                stop();
            } else if (action.equalsIgnoreCase(Application.decodeString(""))) {
                // Two actions share applyTrackingMode and differ only in the mode passed, 1 or 0.
                applyTrackingMode(1);
            } else if (action.equalsIgnoreCase(Application.decodeString(""))) {
                applyTrackingMode(0);
            } else if (action.equalsIgnoreCase(Application.decodeString(""))) {
                changePace();
            } else if (action.equalsIgnoreCase(Application.decodeString(""))) {
                updateConfig();
            } else if (action.equalsIgnoreCase(Application.decodeString(""))) {
                addGeofence();
            } else if (action.equalsIgnoreCase(Application.decodeString(""))) {
                addGeofences();
            } else if (action.equalsIgnoreCase(Application.decodeString(""))) {
                removeGeofence();
            } else if (action.equalsIgnoreCase(Application.decodeString(""))) {
                removeGeofences();
            } else if (action.equalsIgnoreCase(Application.decodeString(""))) {
                uploadLog();
            } else if (action.equalsIgnoreCase(Application.decodeString(""))) {
                destroyLog();
            } else {
                // Unknown actions still report through the callback, keeping the queue moving.
                callback.onError(new CommandException(Application.decodeString("") + action));
            }

        } catch (CommandException e) {
            // Catches CommandException from checkPayload, getContext or removeGeofences, so a bad
            // payload or a lost context ends the command as an error.
            callback.onError(e);
        }
    }
}
