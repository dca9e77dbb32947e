/*
 * Runs as a broadcast receiver whose behaviour depends on a mode value read from the xid_menu
 * database. In mode "2" it finds today's unflagged chktime session that is open now, works out its
 * closing time minus a lead of 0, 5, 10 or 20 minutes, and posts a reminder and flags the session
 * when the receive time hits that moment. In any other mode it starts a background Bluetooth LE
 * scan that reports to ScanReceiver, switching the adapter on first if needed. It then schedules a
 * "scanstop" alarm back to this receiver, which stops that same scan.
 */
package com.midador.bsks_abookn;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanSettings;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PushAlarmReceiver extends BroadcastReceiver{
    /**
     * Set only when the adapter had to be switched on; it delivers one delayed message that starts
     * the scan once the adapter reports enabled.
     */
    Handler bthandler;

	/**
	 * A "scanstop" broadcast is handled before the database is opened. Every other broadcast reads
	 * xid_log2 and then either checks the attendance deadline or starts scanning.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
        Log.e("scan","create");
		Log.e("push","push1");
		
        // The alarm that a scan start below sets for 26 minutes later stops that scan.
        if ("scanstop".equals(intent.getAction())) {
            // The stop call must get a PendingIntent equal to the one the scan started with:
            // request code 42, the ScanReceiver target and the same flag choice per SDK level.
            // Otherwise the running scan is not matched.
            RxBleClient rxBleClient = Xidsys_App.getRxBleClient(context);

            PendingIntent pi;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pi = PendingIntent.getBroadcast(context, 42, new Intent(context, ScanReceiver.class), PendingIntent.FLAG_MUTABLE);
            }
            else{pi = PendingIntent.getBroadcast(context, 42, new Intent(context, ScanReceiver.class), 0);}
            rxBleClient.getBackgroundScanner().stopBackgroundBleScan(pi);
            Log.e("scan","stop");
            return;
        }
        // Only the first row of xid_log2 is read. If the table has no rows, the mode stays "2",
        // the deadline branch.
        SQLiteDatabase mydb1 = context.getApplicationContext().openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
        Cursor rs1=mydb1.rawQuery("select xid_sgubun from xid_log2", null);
		rs1.moveToFirst();
        String xid_sgubun = "2";
		if (rs1.getCount()!=0) {
			xid_sgubun = rs1.getString(0);
		}
		rs1.close();

	    // Any stored value other than "2", including an unexpected one, takes the Bluetooth
	    // branch.
	    if(xid_sgubun.equals("2")) {
            long now = System.currentTimeMillis();
            Date mDate = new Date(now);
            // Both formats are zero-padded and fixed width, so 9:07 becomes "0907". The text range
            // test in the chktime query depends on that width.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm", Locale.KOREA);
            String myxid_rdate = dateFormat.format(mDate);
            String myxid_stime = timeFormat.format(mDate);

            mydb1.execSQL("create table if not exists chktime("
                    + "sun INTEGER PRIMARY KEY AUTOINCREMENT," + "sugang_code TEXT," + "sugang_semester_num TEXT,"
                    + "sugang_week_info_num TEXT," + "rdate TEXT," + "rstime TEXT," + "retime TEXT,"
                    + "sugang_order TEXT," + "week_attend_policy TEXT," + "week_attend_detail TEXT,"
                    + "week_attend_detail2 TEXT," + "is_interlock TEXT," + "sugang_dcode TEXT," + "chchk TEXT," + "sugang_name TEXT" + ");");

            // Maps autotime to a lead in minutes: "1" gives 5, "2" gives 10 and "3" gives 20. A
            // missing row, "0" or any other value leaves 0, so the target is the closing time
            // itself.
            Cursor c2 = mydb1.rawQuery("select ovalue from moptions where okey='autotime'", null);
            c2.moveToFirst();
            int bangchk = 0;
            if (c2.getCount() != 0) {
                String myset2 = c2.getString(0);

                if (!myset2.equals("0")) {
                    if (c2.getString(0).equals("1")) {
                        bangchk = 5;
                    } else if (c2.getString(0).equals("2")) {
                        bangchk = 10;
                    } else if (c2.getString(0).equals("3")) {
                        bangchk = 20;
                    }
                }
            }
            c2.close();
            Log.e("bangchk", Integer.toString(bangchk));
            // The range test compares strings, which orders times correctly only when rstime and
            // retime are stored as four-digit HHmm like myxid_stime.
            Cursor rs3 = mydb1.rawQuery("select sugang_name,rdate,retime,sugang_dcode,week_attend_detail2 from chktime where rdate='" + myxid_rdate + "' and ( rstime <='" + myxid_stime + "' and retime >='" + myxid_stime + "') and chchk='0' ", null);
            rs3.moveToFirst();
            // Only the first matching row is handled in this call.
            if (rs3.getCount() != 0) {
                Log.e("push", "push2");
                String pushsuginfo = rs3.getString(0);
                String mystartday = rs3.getString(1);

                // Takes the earliest start and latest end over all rows sharing this row's
                // sugang_dcode, rdate and week_attend_detail2, so such a block of rows counts as
                // one class.
                Cursor rs4 = mydb1.rawQuery("select min(rstime),max(retime) from chktime where sugang_dcode='" + rs3.getString(3) + "' and rdate = '" + mystartday + "' and week_attend_detail2 = '" + rs3.getString(4) + "' ", null);
                rs4.moveToFirst();
                if (rs4.getCount() != 0) {
                    String str_starttime = rs4.getString(0);
                    String str_endtime = rs4.getString(1);
                    // MONTH is zero-based, hence the -1. MILLISECOND is never set, so it keeps the
                    // value it had when getInstance was called.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, Integer.parseInt(mystartday.substring(0, 4)));
                    cal.set(Calendar.MONTH, Integer.parseInt(mystartday.substring(4, 6)) - 1);
                    cal.set(Calendar.DATE, Integer.parseInt(mystartday.substring(6, 8)));
                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(str_endtime.substring(0, 2)));
                    cal.set(Calendar.MINUTE, Integer.parseInt(str_endtime.substring(2, 4)));
                    cal.set(Calendar.SECOND, 0);
                    // With a latest end of 1430 and a bangchk of 10, the target is 14:20:00 on
                    // rdate.
                    cal.add(Calendar.MINUTE, bangchk * -1);
                    Log.e("cal", Long.toString(cal.getTimeInMillis()));
                    Log.e("sys", Long.toString(System.currentTimeMillis()));
                    long chasu = cal.getTimeInMillis() - System.currentTimeMillis();
                    Log.e("chasu", Long.toString(chasu));

                    // The reminder is posted only when this receive falls within 10 milliseconds
                    // of the target, before or after it.
                    if (Math.abs(chasu) < 10) {
                        String bui = mystartday.substring(0, 4) + "년 " + mystartday.substring(4, 6) + "월 " + mystartday.substring(6, 8) + "일 " + str_starttime.substring(0, 2) + "시" + str_starttime.substring(2, 4) + "분 ~ " + str_endtime.substring(0, 2) + "시" + str_endtime.substring(2, 4) + "분";
                        String alert_mess = bui + "\n위 수업의 자동출결 마감시간이 " + Integer.toString(bangchk) + "분 남았습니다.\n\n출석체크를 진행해 주세요";
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel mChannel = new NotificationChannel("xidstory_channel", "xidstory_channel", NotificationManager.IMPORTANCE_HIGH);
                            notificationManager.createNotificationChannel(mChannel);
                        }
                        Intent intent1 = new Intent(context.getApplicationContext(), Xidstory_main.class);  //인텐트
                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Tapping the reminder brings Xidstory_main forward; CLEAR_TOP with
                        // SINGLE_TOP avoids stacking a new copy.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                        NotificationCompat.BigTextStyle bigtextstyle = new NotificationCompat.BigTextStyle();
                        bigtextstyle.setBigContentTitle(pushsuginfo + " 미출결 알림");
                        bigtextstyle.bigText(alert_mess);
                        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                        // The fixed id 0 makes a new reminder replace any earlier one still shown.
                        notificationManager.notify(0, new NotificationCompat.Builder(context, "xidstory_channel")
                                .setSmallIcon(R.drawable.icon)  // 아이콘 설정하지 않으면 오류난다.
                                .setContentTitle(pushsuginfo + " 미출결 알림")
                                .setStyle(bigtextstyle)
                                .setAutoCancel(true)
                                .setSound(alarmSound)
                                .setContentIntent(pendingIntent)
                                .build());
                        // Flags every row of the group, so later broadcasts in the same window
                        // find nothing and the reminder is not repeated.
                        mydb1.execSQL("update chktime set chchk='1' where sugang_dcode='" + rs3.getString(3) + "' and rdate = '" + mystartday + "' and week_attend_detail2 = '" + rs3.getString(4) + "'  and chchk='0'");
                    }
                }
                rs4.close();
            }
            rs3.close();
        }
        else
        {
            // The scan needs the adapter on. When it is off, it is switched on and the scan is
            // deferred; when it is on, the scan starts at once.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!mBluetoothAdapter.isEnabled()){
                // Before Android S no runtime permission is checked here. From S on,
                // BLUETOOTH_CONNECT must be granted, and without it this broadcast neither scans
                // nor schedules a stop.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S||ActivityCompat.checkSelfPermission(context,Manifest.permission.BLUETOOTH_CONNECT)== PackageManager.PERMISSION_GRANTED){
                    mBluetoothAdapter.enable();
                    // handleMessage runs on the main thread after onReceive has returned and the
                    // database is closed; it does not use the database.
                    bthandler=new Handler(Looper.getMainLooper()){
                        @Override
                        public void handleMessage(Message msg) {
                            // Drops any other pending message 0. If the adapter is still off after
                            // the delay, nothing starts and no retry is scheduled.
                            bthandler.removeMessages(0);
                            if(mBluetoothAdapter.isEnabled()){
                                RxBleClient rxBleClient = Xidsys_App.getRxBleClient(context);

                                PendingIntent pi;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    pi = PendingIntent.getBroadcast(context, 42, new Intent(context, ScanReceiver.class), PendingIntent.FLAG_MUTABLE);
                                }
                                else{pi = PendingIntent.getBroadcast(context, 42, new Intent(context, ScanReceiver.class), 0);}
                                if (rxBleClient.isScanRuntimePermissionGranted()) {
                                    rxBleClient.getBackgroundScanner().stopBackgroundBleScan(pi);
                                    rxBleClient.getBackgroundScanner().scanBleDeviceInBackground(
                                            pi,
                                            new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build(),
                                            new ScanFilter.Builder().setManufacturerData(76,new byte[0]).build()
                                    );
                                }
                                // The stop is an alarm, so it still comes if this process is killed
                                // before then. 1000*60*26 = 1,560,000 ms, so the scan stops after 26 minutes.
                                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000*60*26, PendingIntent.getBroadcast(context, 1, new Intent(context, PushAlarmReceiver.class).setAction("scanstop"), PendingIntent.FLAG_IMMUTABLE));
                            }
                        }
                    };
                    // Gives the adapter 2000 ms to come up before isEnabled is checked.
                    bthandler.sendEmptyMessageDelayed(0,2000);
                }
            }
            else {
                Log.e("scan","start");
                RxBleClient rxBleClient = Xidsys_App.getRxBleClient(context);

                PendingIntent pi;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pi = PendingIntent.getBroadcast(context, 42, new Intent(context, ScanReceiver.class), PendingIntent.FLAG_MUTABLE);
                }
                else{
                    pi = PendingIntent.getBroadcast(context, 42, new Intent(context, ScanReceiver.class), 0);
                }
                // Without scan permission the scan is skipped, but the stop alarm below is still
                // set.
                if (rxBleClient.isScanRuntimePermissionGranted()) {
                    // Stopping first with the same PendingIntent replaces a scan left from an
                    // earlier broadcast rather than running two. The filter matches
                    // manufacturer-specific data under id 76 with any payload, since the data
                    // given is empty. ALL_MATCHES reports every matching packet.
                    rxBleClient.getBackgroundScanner().stopBackgroundBleScan(pi);
                    rxBleClient.getBackgroundScanner().scanBleDeviceInBackground(
                            pi,
                            new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build(),
                            new ScanFilter.Builder().setManufacturerData(76,new byte[0]).build()
                    );
                }
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Request code 1 with an equal intent gives the same PendingIntent each time, so
                // AlarmManager replaces any pending scanstop alarm. Each start therefore moves the
                // stop 26 minutes past the latest start.
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000*60*26, PendingIntent.getBroadcast(context, 1, new Intent(context, PushAlarmReceiver.class).setAction("scanstop"), PendingIntent.FLAG_IMMUTABLE));
            }
        }
        mydb1.close();
	}
}
