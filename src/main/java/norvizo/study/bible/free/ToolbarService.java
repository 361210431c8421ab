package norvizo.study.bible.free;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.Arrays;

/**
 * The toolbar notification: a lasting notification with shortcuts. A shortcut stores its
 * destination as "ExtraData" and opens HomeActivity, which routes it.
 */
public class ToolbarService extends Service {

    static final String[] SHORTCUTS = {"Favorites", "Notes", "Daily", "Random", "Settings"};
    private static final int[] SHORTCUT_VIEWS = {R.id.toolFavorites, R.id.toolNotes, R.id.toolDaily,
            R.id.toolRandom, R.id.toolSettings};

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String shortcut = intent == null ? null : intent.getAction();
        if (Arrays.asList(SHORTCUTS).contains(shortcut)) {
            AppSettingsHelper.INSTANCE.getPreferences(this).edit().putString("ExtraData", shortcut).apply();
            startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.toolbar_notification);
        for (int i = 0; i < SHORTCUTS.length; i++) {
            Intent open = new Intent(this, ToolbarService.class).setAction(SHORTCUTS[i]);
            views.setOnClickPendingIntent(SHORTCUT_VIEWS[i], PendingIntent.getService(this, i, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        String channel = "toolbar";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(channel, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(3030, new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_book)
                .setCustomContentView(views)
                .setOngoing(true)
                .build());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
