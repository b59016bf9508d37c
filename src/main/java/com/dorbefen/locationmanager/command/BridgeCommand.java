/*
 * Parses JSON command arrays into instances that hold a command name and an optional argument, and
 * runs them strictly one after another. Parsed commands go into a static list shared by all
 * callers. Each is then handed to a pool thread, where run matches the name case-insensitively and
 * calls one handler. Each handler reports through a Callback, and the next command is taken from
 * the list only when that callback fires. All access to the list happens while holding the list's
 * own lock, and a static flag records whether a processing chain is active.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs Bridge Commands on the {@link BackgroundGeolocation} thread pool.
 *
 * This class receives a JSONArray corresponding to a command (or an array of such commands).
 * These Commands are added to a 'queue'.
 *
 * A recursive 'processQueue' is then triggered with a single AtomicBoolean to ensure 1-at-a-time processing.
 */
public class BridgeCommand implements Runnable {
    public static final String TAG                = Application.fhn("");
    private static final String TAG_PREFIX         = Application.fhn("");

    /**
     * Commands run in FIFO order. This list is shared by every enqueue call, and each read or
     * write of it here happens while synchronized on the list.
     */
    private static final List<BridgeCommand> pendingCommands = new ArrayList<>();
    /**
     * Set to true by the enqueue call that wins the compareAndSet. It is cleared only by
     * processQueue, inside the list lock, when it finds nothing left to run.
     */
    private static final AtomicBoolean processing = new AtomicBoolean(false);

    /**
     * The queue moves forward only when one of these two methods is called, so a handler that
     * returns without calling either leaves later commands waiting.
     */
    interface Callback {
        void onSuccess();
        void onError(CommandException error);
    }

    private final String command;
    /**
     * Holds element 1 of the command array as whatever JSON value it is, or null when the array
     * has a single element. removeGeofences may replace a null with an empty array.
     */
    private Object argument;
    private Callback callback;

    /**
     * Held weakly and set in dispatch. getContext turns a collected referent into a
     * CommandException.
     */
    private WeakReference<Context> contextRef;

    /**
     * Only elements 0 and 1 are read, so ["name", arg, extra] ignores extra. An empty array or an
     * unreadable element throws JSONException, which is rethrown as CommandException so addCommand
     * can log the entry and drop it.
     */
    private BridgeCommand(JSONArray command) throws CommandException {
        argument = null;
        try {
            this.command = command.getString(0);
            if (command.length() > 1) {
                argument = command.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.fhn(""));
        }
    }

    /**
     * Keeps its text in its own field rather than in Exception's message. The log calls in this
     * class print it through toString.
     */
    static class CommandException extends Exception {
        private final String message;

        CommandException(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return Application.fhn("") + this.message;
        }
    }

    /**
     * Each key is copied only when present, so absent keys leave the builder's defaults in place.
     * Checking the finished geofence is left to build(), whose TSGeofence.Exception propagates to
     * the caller.
     */
    private static TSGeofence buildGeofence(JSONObject jsonObject) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (jsonObject.has(Application.fhn(""))) {
            builder.setIdentifier(jsonObject.getString(Application.fhn("")));
        }
        if (jsonObject.has(Application.fhn(""))) {
            builder.setLatitude(jsonObject.getDouble(Application.fhn("")));
        }
        if (jsonObject.has(Application.fhn(""))) {
            builder.setLongitude(jsonObject.getDouble(Application.fhn("")));
        }
        if (jsonObject.has(Application.fhn(""))) {
            // The radius is read as a double and narrowed to float.
            builder.setRadius((float)jsonObject.getDouble(Application.fhn("")));
        }
        if (jsonObject.has(Application.fhn(""))) {
            builder.setNotifyOnEntry((Boolean) jsonObject.get(Application.fhn("")));
        }
        if (jsonObject.has(Application.fhn(""))) {
            builder.setNotifyOnExit((Boolean) jsonObject.get(Application.fhn("")));
        }
        if (jsonObject.has(Application.fhn(""))) {
            builder.setNotifyOnDwell((Boolean) jsonObject.get(Application.fhn("")));
        }
        if (jsonObject.has(Application.fhn(""))) {
            builder.setLoiteringDelay((Integer) jsonObject.get(Application.fhn("")));
        }
        if (jsonObject.has(Application.fhn(""))) {
            builder.setExtras(jsonObject.getJSONObject(Application.fhn("")));
        }
        return builder.build();
    }

    /**
     * Parse and build failures are reported through onError instead of being thrown. Success is
     * reported as soon as addGeofence returns, because that call takes no callback.
     */
    private void addGeofence() throws CommandException {
        checkArgument(JSONObject.class);

        try {
            TSGeofence geofence = buildGeofence((JSONObject) argument);
            BackgroundGeolocation.getInstance(getContext()).addGeofence(geofence);
            callback.onSuccess();

        } catch (JSONException | TSGeofence.Exception e) {
            callback.onError(new CommandException(e.getMessage()));
        }
    }


    private void applyTrackingMode(int mode) throws CommandException {
        final Context context = getContext();
        final TSConfig config = TSConfig.getInstance(context);

        boolean enabled       = config.getEnabled();
        // This comparison must read the stored mode before setTrackingMode overwrites it on the
        // next line; otherwise the two would always be equal.
        boolean trackingModeChanged = (config.getTrackingMode() != mode);
        config.setTrackingMode(mode);

        // The command ends with the first location delivered (success) or with an error code,
        // which becomes the error text.
        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                BridgeCommand.this.callback.onSuccess();
            }
            @Override
            public void onError(Integer errorCode) {
                BridgeCommand.this.callback.onError(new CommandException(errorCode.toString()));
            }
        };
        // Switch modes on a running tracker; otherwise (re)start tracking.
        if (trackingModeChanged && enabled) {
            TrackingService.changeTrackingMode(context, mode, locationCallback);
        } else {
            TrackingService.start(context, locationCallback);
        }
    }

    /**
     * Used by the queue callbacks to pull the next command. It leaves the processing flag
     * untouched, so the current chain simply continues.
     */
    static void startProcessing(Context context) {
        BridgeCommand.processQueue(context);
    }

    /**
     * Context and callback are stored before the instance is submitted, because run reads both on
     * the pool thread.
     */
    private void dispatch(Context context, Callback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * Enqueue N Bridge Commands into a queue that is processed recursively, starting processing if it isn't running.
     */
    public static void enqueue(Context context, JSONArray commands) {
        // A first element that is itself an array marks a batch: [["a"],["b",true]] queues two
        // commands, while ["b",true] queues one. An empty array makes get(0) throw, which is
        // logged and queues nothing. A bad batch element stops the loop, but the entries before it
        // stay queued.
        synchronized (BridgeCommand.pendingCommands) {
            try {
                if (commands.get(0).getClass() == JSONArray.class) {
                    for (int i = 0, len = commands.length(); i < len; i++) {
                        BridgeCommand.addCommand(commands.getJSONArray(i));
                    }
                } else {
                    BridgeCommand.addCommand(commands);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.fhn("") + e.getMessage()));
            }
        }

        // Only the caller that flips the flag from false to true starts a chain. If a chain is
        // already running, it picks up the new entries when its current command calls back.
        if (BridgeCommand.processing.compareAndSet(false, true)) {
            BridgeCommand.processQueue(context);
        }
    }

    /**
     * Requires the exact class, not a subclass or a convertible value; for example, an Integer
     * argument fails a Boolean check. A missing argument gets its own message.
     */
    private void checkArgument(Class<?> type) throws CommandException {
        if (argument == null) {
            throw new CommandException(command + Application.fhn("") + type + Application.fhn(""));

        } else if (argument.getClass() != type) {
            throw new CommandException(command + Application.fhn("") + type + Application.fhn("") + argument.getClass().toString());
        }
    }
    /**
     * Called only while enqueue holds the list lock. An entry that fails to parse is logged and
     * skipped, and the other entries are still queued.
     */
    private static void addCommand(JSONArray cmd) {
        try {
            pendingCommands.add(new BridgeCommand(cmd));
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    /**
     * Every entry is built before anything is handed to BackgroundGeolocation. If entry 2 of 3
     * fails, the error is reported and none of the three is added.
     */
    private void addGeofences() throws CommandException {
        this.checkArgument(JSONArray.class);
        JSONArray geofencesConfig = (JSONArray) argument;
        List<TSGeofence> geofences = new ArrayList<>();

        for (int i = 0; i < geofencesConfig.length(); i++) {
            try {
                geofences.add(buildGeofence(geofencesConfig.getJSONObject(i)));

            } catch (JSONException | TSGeofence.Exception e) {
                callback.onError(new CommandException(e.getMessage()));
                return;
            }
        }
        // Completion is deferred to BackgroundGeolocation's callback rather than being reported
        // here.
        BackgroundGeolocation.getInstance(getContext()).addGeofences(geofences, new TSCallback() {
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
     * Recursively process the command queue
     */
    private static void processQueue(final Context context) {
        // Clearing the flag inside the same lock as the emptiness check means that an enqueue
        // adding entries after this check finds the flag false and starts a new chain.
        synchronized (BridgeCommand.pendingCommands) {
            if (pendingCommands.isEmpty()) {
                processing.set(false);
                return;
            }
            // Taking index 0 gives first-in, first-out order.
            BridgeCommand next = pendingCommands.remove(0);
            // Both outcomes advance the queue. An error is logged and does not stop the commands
            // queued after it.
            next.dispatch(context, new Callback() {
                @Override
                public void onSuccess() {
                    BridgeCommand.startProcessing(context);
                }
                @Override
                public void onError(CommandException error) {
                    TSLog.logger.error(TSLog.error(error.toString() + Application.fhn("")), error);
                    BridgeCommand.startProcessing(context);
                }
            });
        }
    }
    /**
     * Changes pace only when the requested moving state differs from the current one.
     */
    private void changePace() throws CommandException {
        // The argument must be a Boolean giving the requested moving state.
        checkArgument(Boolean.class);

        Context context = this.getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);

        boolean isMoving = (Boolean) argument;

        if (config.getIsMoving() != isMoving) {
            bgGeo.changePace(isMoving, new TSCallback() {
                @Override public void onSuccess()           { callback.onSuccess(); }
                @Override public void onFailure(String err) { callback.onSuccess(); }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Takes no argument. A failure from BackgroundGeolocation is passed on as the error text.
     */
    private void destroyLog() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).destroyLog(new TSCallback() {
            @Override
            public void onSuccess()               { callback.onSuccess(); }
            @Override
            public void onFailure(String err) { callback.onError(new CommandException(err)); }
        });
    }

    /**
     * When the context has been collected, this exception reaches run's catch and the command ends
     * through onError.
     */
    private Context getContext() throws CommandException {
        Context context = contextRef.get();
        if (context == null) {
            throw new CommandException(Application.fhn(""));
        }
        return context;
    }
    private void removeGeofence() throws CommandException {
        // The argument must be a String, which is used as the geofence identifier.
        this.checkArgument(String.class);

        Context context = this.getContext();
        String identifier = String.valueOf(argument);
        BackgroundGeolocation.getInstance(context).removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess()               { callback.onSuccess(); }
            @Override
            public void onFailure(String err) { callback.onSuccess(); }
        });
    }
    private void removeGeofences() throws CommandException {
        // A command sent without an argument is treated as an empty identifier list, so it passes
        // the JSONArray check below.
        if (argument == null) {
            argument = new JSONArray();
        }
        checkArgument(JSONArray.class);

        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray jsonArray = (JSONArray) argument;
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                // Each element is converted with toString, so a number such as 7 becomes the
                // identifier "7".
                identifiers.add(jsonArray.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }
        BackgroundGeolocation.getInstance(getContext()).removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess()               { callback.onSuccess(); }
            @Override
            public void onFailure(String err) { callback.onSuccess(); }
        });
    }
    /**
     * Applies the JSONObject to the stored configuration and reports success once
     * updateWithJSONObject returns.
     */
    private void updateConfig() throws CommandException {
        this.checkArgument(JSONObject.class);

        TSConfig config = TSConfig.getInstance(getContext());
        config.updateWithJSONObject((JSONObject) argument);
        callback.onSuccess();
    }

    private void stopTracking() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            @Override public void onSuccess()               { callback.onSuccess(); }
            @Override public void onFailure(String err) { callback.onError(new CommandException(err)); }
        });
    }

    /**
     * The String argument is passed on as the upload destination, together with a freshly created
     * SQLQuery.
     */
    private void uploadLog() throws CommandException {
        this.checkArgument(String.class);

        String url = String.valueOf(argument);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override public void onSuccess()               { callback.onSuccess(); }
            @Override public void onFailure(String err) { callback.onError(new CommandException(err)); }
        });
    }

    /**
     * Runs on a pool thread. Any CommandException from an argument check or from getContext is
     * routed to onError, so a handler that fails before reaching the library still ends the
     * command. The two tracking-mode names differ only in passing 1 or 0 to applyTrackingMode.
     */
    @Override
    public void run() {
        TSLog.logger.info(Application.fhn("") + command + Application.fhn("") + argument + Application.fhn(""));
        try {
            if (command.equalsIgnoreCase(Application.fhn(""))) {
                this.stopTracking();
            } else if (command.equalsIgnoreCase(Application.fhn(""))) {
                this.applyTrackingMode(1);
            } else if (command.equalsIgnoreCase(Application.fhn(""))) {
                this.applyTrackingMode(0);
            } else if (command.equalsIgnoreCase(Application.fhn(""))) {
                this.changePace();
            } else if (command.equalsIgnoreCase(Application.fhn(""))) {
                this.updateConfig();
            } else if (command.equalsIgnoreCase(Application.fhn(""))) {
                this.addGeofence();
            } else if (command.equalsIgnoreCase(Application.fhn(""))) {
                this.addGeofences();
            } else if (command.equalsIgnoreCase(Application.fhn(""))) {
                this.removeGeofence();
            } else if (command.equalsIgnoreCase(Application.fhn(""))) {
                this.removeGeofences();
            } else if (command.equalsIgnoreCase(Application.fhn(""))) {
                this.uploadLog();
            } else if (command.equalsIgnoreCase(Application.fhn(""))) {
                this.destroyLog();
            } else {
                // A name that matches none of the branches ends the command with an error that
                // includes the name.
                callback.onError(new CommandException(Application.fhn("") + command));
            }
        } catch (CommandException e) {
            callback.onError(e);
        }
    }
}
