/*
 * Polls the server on the main looper for the screen's pending commands. Each command is
 * rebroadcast as a player-command intent limited to this package, then confirmed with status
 * executed. onStartCommand restarts the loop and onDestroy stops it. Requests are enqueued
 * asynchronously, so each tick only starts a call; parsing, broadcasting and confirming happen on
 * OkHttp's callback thread.
 */
package br.com.tellenex.player;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import app.runtime.RemoteCommandHandler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Consulta periodicamente o servidor pelos comandos pendentes da tela e os repassa
 * ao PlayerReceiver (broadcast ACTION_PLAYER_COMMAND), confirmando cada um.
 */
public class RemoteCommandService extends Service {
    private static final String TAG = "RemoteCommandService";
    private static final long POLL_INTERVAL_MS = 30_000L;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Reposts itself after every tick. pollCommands returns as soon as the request is enqueued, so
     * ticks fall 30 s apart whatever the server latency.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            pollCommands();
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Clears any pending tick first, so repeated start commands never create parallel polling
        // loops.
        handler.removeCallbacks(pollRunnable);
        pollRunnable.run();
        // START_STICKY asks the system to recreate the service after it is killed, which restarts
        // polling.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(pollRunnable);
        super.onDestroy();
    }

    private void pollCommands() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String screenId = prefs.getString("screen_id", "");
        // With no screen id, this tick does nothing, but the loop keeps rescheduling and starts
        // polling once an id is saved.
        if (screenId.isEmpty()) return;
        final String baseUrl = prefs.getString("api_base_url", getString(R.string.api_base_url));

        Request request = new Request.Builder()
                .url(baseUrl + "screens/" + screenId + "/commands")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "Falha ao buscar comandos: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        Log.w(TAG, "Servidor respondeu " + r.code() + " ao buscar comandos");
                        return;
                    }
                    JSONArray commands = new JSONArray(r.body().string());
                    for (int i = 0; i < commands.length(); i++) {
                        JSONObject command = commands.getJSONObject(i);
                        // A JSONException from one malformed command ends the loop, so the
                        // commands after it are not executed on this tick.
                        executeCommand(baseUrl, command.getString("id"), command.getString("command_type"));
                    }
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "Resposta de comandos ilegível: " + e.getMessage());
                }
            }
        });
    }

    private void executeCommand(String baseUrl, String id, String type) throws JSONException {
        // setPackage limits delivery to receivers in this app.
        sendBroadcast(new Intent(MainActivity.ACTION_PLAYER_COMMAND)
                .putExtra(MainActivity.EXTRA_COMMAND_TYPE, type)
                .setPackage(getPackageName()));

        // The confirmation is sent right after the broadcast, without waiting for the receiver to
        // act. For id 7 it POSTs {"status":"executed"} to commands/7 under the base URL.
        Request confirm = new Request.Builder()
                .url(baseUrl + "commands/" + id)
                .post(RequestBody.create(new JSONObject().put("status", "executed").toString(), JSON))
                .build();
        client.newCall(confirm).enqueue(new RemoteCommandHandler(id, "executed"));
    }
}
