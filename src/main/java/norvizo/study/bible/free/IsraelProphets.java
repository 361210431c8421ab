/*
 * Broadcast receiver that shows the daily-verse notification and reschedules the reminder. Action
 * "1" reads a verse row from BibleDatabase, saves it as a pipe-separated string in preferences and
 * posts notification 3010, built from custom RemoteViews; a tap opens MonthCuttings with the verse
 * in extras. The layout, icon and big-view setup depend on the Android version. Action "2" only
 * reschedules the reminder when it is enabled, and any other action is ignored.
 */
package norvizo.study.bible.free;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.ArrayList;

/**
 * Ежедневное уведомление со стихом
 */
public class IsraelProphets extends BroadcastReceiver {

    /**
     * Expanded layout, built only on Lollipop and later; it is used as the big view on both the N+
     * path and the Lollipop-to-M path.
     */
    private RemoteViews notificationViews;
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // A null or empty action ends the broadcast before any database or preference access.
        if(action ==  null || action.equals("")) {
            return;
        }

        AppSettingsHelper ash = AppSettingsHelper.INSTANCE;

        if (action.equals("1")) {

            // Opened here; both the early return below and the end of this branch close it.
            BibleDatabase db = new BibleDatabase(context);
            db.open();
            ArrayList<String> dailyVerse = db.getDailyVerse();

            String resourceSenderId = context.getResources().getString(R.string.sender_id);

            // An empty result means there is no verse to show, so nothing is saved or posted.
            if(dailyVerse.size() <= 0) {
                db.close();
                return;
            }

            // Row layout: index 0 is the verse number, 1 the book id, 2 the chapter number, 3 the
            // book name and 4 the verse text; the three numbers throw NumberFormatException if not
            // numeric.
            String verText = dailyVerse.get(4);
            String bookName = dailyVerse.get(3);
            int verNum = Integer.parseInt(dailyVerse.get(0));
            int chapNum = Integer.parseInt(dailyVerse.get(2));
            int bookId = Integer.parseInt(dailyVerse.get(1));
            int chapQuant = db.getChapterCount(bookId);
            // For book name John, chapter 3 and verse 16, this yields John 3:16 followed by the
            // quoted verse text.
            String notifyText = bookName + " " + chapNum + ":" + verNum + " \"" + verText + "\"";
            int imgBg = ash.getImageBackground(context);

            SharedPreferences sh = ash.getPreferences(context);
            int bookNumber = db.getBookNumber(bookId);

            // Stored order is bookId|bookNumber|chapNum|verNum|imgBg|chapQuant|bookName|verText;
            // the verse text goes last, so any | inside it comes after all the fixed fields.
            sh.edit().putString("dailyVerse", bookId + "|" + bookNumber + "|" + chapNum + "|" + verNum
                    + "|" + imgBg + "|" + chapQuant + "|" + bookName + "|" + verText).apply();

            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Intent notificationIntent = new Intent(context, MonthCuttings.class);
            notificationIntent.putExtra("ChapQuant", chapQuant);
            notificationIntent.putExtra("v_text", verText);
            notificationIntent.putExtra("b_name", bookName);
            notificationIntent.putExtra("v_number", verNum);
            notificationIntent.putExtra("c_number", chapNum);
            notificationIntent.putExtra("b_id", bookId);
            notificationIntent.putExtra("imgBg", imgBg);
            notificationIntent.putExtra("from", "daily");
            // A unique action makes this Intent differ under Intent.filterEquals, so each
            // notification gets its own PendingIntent instead of reusing one with older extras.
            notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

            Intent subIntent = new Intent(context, MonthCuttings.class);
            int flags = PendingIntent.FLAG_ONE_SHOT;
            subIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            subIntent.putExtra("Daily", 1);

            // Casting milliseconds to int keeps only the low 32 bits, so the request code may be
            // negative, but it still changes from call to call.
            int requestID = (int) System.currentTimeMillis();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestID, notificationIntent, flags);
            PendingIntent.getActivity(context, (int) System.currentTimeMillis(), subIntent, flags);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            int smallIcon, collapsedLayout;

            // Below Lollipop only the collapsed layout turned_mount is used, and no big view is
            // built.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                smallIcon = R.drawable.ic_launcher;
                collapsedLayout = R.layout.turned_mount;
            } else {
                notificationViews = new RemoteViews(context.getPackageName(), R.layout.truth_dealt);

                notificationViews.setTextViewText(R.id.notificationText, "\"" + verText + "\"");
                notificationViews.setTextViewText(R.id.verseNumber, bookName + " " + chapNum + ":" + verNum);

                // The background chosen by getImageBackground is loaded and passed through
                // adjustBitmap before display; the collapsed view repeats these steps below.
                Bitmap bgBit = ash.loadBackground(context, imgBg);
                bgBit = ash.adjustBitmap(bgBit);
                notificationViews.setImageViewBitmap(R.id.verseImg, bgBit);

                smallIcon = R.drawable.ic_book;
                collapsedLayout = R.layout.rejoice_iniquities;
            }

            RemoteViews collapsedViews = new RemoteViews(context.getPackageName(), collapsedLayout);
            collapsedViews.setTextViewText(R.id.notificationText, "\"" + verText + "\" (+)");
            collapsedViews.setTextViewText(R.id.verseNumber, bookName + " " + chapNum + ":" + verNum);

            Bitmap bgBit = ash.loadBackground(context, imgBg);
            bgBit = ash.adjustBitmap(bgBit);
            collapsedViews.setImageViewBitmap(R.id.verseImg, bgBit);

            // Auto-cancel removes the notification on tap; the priority and sound set here apply
            // before Android O, where the channel's importance governs instead.
            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(context.getResources().getString(R.string.title))
                    .setContentText(notifyText).setAutoCancel(true).setContent(collapsedViews).setPriority(Notification.PRIORITY_HIGH).setSound(sound);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setCustomBigContentView(notificationViews);
            }

            builder.setContentIntent(pendingIntent);

            // On Android O and later a notification needs a channel: its id comes from the
            // sender_id string and its name is the package name. Creating a channel that already
            // exists leaves its importance unchanged.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel nChan = new NotificationChannel(
                        resourceSenderId, context.getPackageName(), NotificationManager.IMPORTANCE_HIGH);
                if (notificationManager != null) notificationManager.createNotificationChannel(nChan);
                builder.setChannelId(resourceSenderId);
            }

            Notification notification = builder.build();

            // Lollipop to M have no builder call for a custom big view, so the field is set on the
            // built notification.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                notification.bigContentView = notificationViews;

            if (notificationManager != null) {
                // The fixed id 3010 makes each new daily verse replace the previous notification.
                notificationManager.notify(3010, notification);
            }

            db.close();

        } else if (action.equals("2")){

            // Action "2" only reschedules the reminder, and only when it is enabled.
            if(ash.isReminderEnabled(context)) {
                ash.scheduleReminder(context);
            }
        }
    }
}
