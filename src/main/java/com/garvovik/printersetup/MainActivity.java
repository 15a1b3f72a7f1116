/*
 * Configures and upgrades a USB label printer from one screen. Click handlers wired from the
 * layout open the link through mUsbAdmin, send a command with a short write timeout, often read a
 * reply with a longer one, and report through Toasts, dialogs and two mirrored log views. Most
 * setting changes first demand one of two fixed passcodes. Several flows are dialog chains whose
 * positive buttons call the next step. Upgrades run in phases: a worker thread probes for upgrade
 * mode, CheckOSFile classifies the picked file, then one thread streams it while another polls
 * progress; shared flags drive uiControl and uiUPControl.
 */
package com.garvovik.printersetup;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Connection state lives in the boolean flags below, and each handler that changes them calls
 * uiControl afterwards so the enabled buttons match. Log text from worker threads reaches the
 * views through handler or runOnUiThread, because only the main thread may touch views.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    private TextView txt_WalkNum;
    private TextView txt_ModelVER;
    private TextView tet_SpeedNum;
    private TextView tet_DensityNum;
    private TextView txt_KouLing2;
    private TextView txt_MyTextView;

    private Button bt_printerinfo;
    private Button bt_PStandard;
    private Button bt_ReadLesson;
    private Button bt_selectFile;
    private Button bt_printlabe;
    private Button bt_SelfStuday;
    private Button bt_PrintSelf;
    private Button bt_connect;

    private Button bt_PrintSpecimen;
    private Button bt_setHuiTuiopen;
    private Button bt_setHuiTuiclose;
    private Button bt_setShiQuopen;
    private Button bt_setShiQuclose;

    private Button bt_setNV;
    private Button bt_setPianYiLiang;
    private Button bt_upgrade;
    private Button bt_SetSpeed;
    private Button bt_SetDensity;
    private Button bt_doConnectUp;
    private Button bt_setpickclose;
    private Button bt_setpickopen;
    private Button bt_closeapp;

    private TextView txt_connectStatus;
    private TextView txt_selectStatus;
    private TextView txt_size;

    private TextView txt_log;
    private TextView txt_log2;

    private ProgressBar pg_upgrade;
    /**
     * Holds the offset text chosen in the spinner. It stays null until the spinner's listener
     * reports a selection, and doSetSetPianYiLiang parses it as a double.
     */
    private String pianyl;
    /**
     * A picked file is reached one of two ways. onActivityResult prefers an opened content stream
     * in mInput and falls back to a filesystem path in mPath only when the stream could not be
     * opened.
     */
    private String mPath;
    private CountingInputStream mInput;
    /**
     * Set to true when the progress poller sees the upgrade finish; each successful connect resets
     * it to false.
     */
    public boolean isUpgraded;
    /**
     * isConnect means the last connection check succeeded, isPrinter means the printer controls
     * may be enabled, isUpgradeEnabled means the printer answered the upgrade probe, and isChecked
     * means the selected file passed its check. uiControl reads all four.
     */
    private boolean isConnect;
    private boolean isChecked;
    private boolean isSelected;
    private boolean isPrinter;
    private boolean isUpgradeEnabled;
    /**
     * Shared USB helper, created once in onCreate and reused by every handler and worker thread
     * below.
     */
    public UsbAdmin mUsbAdmin;
    private String strMachinemodel;
    /**
     * Quzhivs1 holds the four-byte reading taken by youzhi_cmd and Quzhivs2 the one taken by
     * wuzhi_cmd. wuzhi_cmd compares the two, so youzhi_cmd must run before it in the same session.
     */
    private int Quzhivs1;
    private int Quzhivs2;
    short  quzhiceshi_flag =0;

    /**
     * CheckOSFile sets _fileUpgrade for non-font files, and doUpgrade insists on it. _fileFont is
     * set instead for font files. _iUpdateKind records which kind was chosen, with 3 meaning font.
     */
    UpgradeFile _fileUpgrade = null;
    FontFile _fileFont = null;
    int _iUpdateKind = 0;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * All three permissions are requested together whenever the write-permission check alone
     * fails.
     */
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.MANAGE_DOCUMENTS"};

    /**
     * 检查后6.0时代的运行时权限管理功能的权限
     */
    public void verifyPermission(Context context) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(context,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // Only write access is checked. If it is missing, every entry of PERMISSIONS_STORAGE is
        // requested at once. The request is asynchronous, so the caller carries on before the user
        // answers.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Binds the views, opens USB and calls uiControl while every flag is still false. This leaves
     * the printer command buttons disabled until a connect succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        bt_printerinfo = findViewById(R.id.printerinfo);
        bt_connect = findViewById(R.id.bt_connect);
        bt_PrintSelf = findViewById(R.id.PrintSelf);
        bt_closeapp = findViewById(R.id.bt_closeapp);
        bt_SetDensity = findViewById(R.id.SetDensity);
        bt_printlabe=findViewById(R.id.printlabe);
        bt_setPianYiLiang=findViewById(R.id.setPianYiLiang);
        bt_setpickclose=findViewById(R.id.pickclose);
        bt_setpickopen=findViewById(R.id.pickopen);
        bt_setNV=findViewById(R.id.setNV);
        bt_SetSpeed = findViewById(R.id.SetSpeed);
        bt_PrintSpecimen = findViewById(R.id.PrintSpecimen);
        bt_ReadLesson = findViewById(R.id.ReadLesson);
        bt_upgrade = findViewById(R.id.bt_upgrade);
        bt_doConnectUp = findViewById(R.id.bt_doConnectUp);
        txt_connectStatus = findViewById(R.id.txt_connectStatus);
        txt_selectStatus = findViewById(R.id.txt_selectStatus);

        txt_log = findViewById(R.id.txt_log);
        txt_log2 = findViewById(R.id.txt_log2);

        bt_PStandard = findViewById(R.id.PStandard);

        txt_size = findViewById(R.id.txt_size);
        tet_DensityNum = findViewById(R.id.DensityNum);
        tet_SpeedNum = findViewById(R.id.SpeedNum);
        pg_upgrade = findViewById(R.id.pg_upgrade);
        txt_ModelVER = findViewById(R.id.ModelVER);
        txt_WalkNum = findViewById(R.id.WalkNum);
        txt_KouLing2 = findViewById(R.id.kouLing2);

        ObjectAnimator mAnimator =
                ObjectAnimator.ofFloat(txt_MyTextView, "translationX", 0, 820);
        mAnimator.setDuration(2000);
        mAnimator.start();

        // This first Openusb call is not relied on; each handler calls Openusb again before
        // sending its command.
        mUsbAdmin = new UsbAdmin(this);
        mUsbAdmin.Openusb();

        uiControl();

        final Spinner spinner = findViewById(R.id.spinner_pyl);
        final String[] offsets = getResources().getStringArray(R.array.spinner_pyl);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, offsets);
        spinner.setAdapter(adapter);
        // Index 7 is the default offset entry, so the spinner_pyl array must hold at least eight
        // items.
        spinner.setSelection(7);

        // txt_WalkNum is display only: it is disabled, unfocusable and has no key listener.
        // doResVer fills it with the offset read back from the printer.
        txt_WalkNum.setEnabled(false);//设置不可用
        txt_WalkNum.setFocusable(false);
        txt_WalkNum.setFocusableInTouchMode(false);
        txt_WalkNum.setKeyListener(null);
        txt_WalkNum.setClickable(false);
        txt_WalkNum.setKeyListener(null);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {//使用数组形式操作
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Copies the chosen text so later offset writes can use it without reading the
                // spinner.
                pianyl = offsets[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


    }


    /**
     * Recomputes control states from the flags on the UI thread, so worker threads may call it.
     * The connect button stays enabled unless the printer is both connected and in upgrade mode.
     * Each printer command control follows isPrinter. The status text takes the first matching
     * case: upgrade mode when connected with upgrade enabled, cleared when isPrinter is false,
     * otherwise connected.
     */
    private void uiControl() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bt_upgrade.setEnabled(isUpgradeEnabled);
                bt_connect.setEnabled(!isConnect || !isUpgradeEnabled);
                bt_PrintSelf.setEnabled(isPrinter);
                bt_setpickclose.setEnabled(isPrinter);
                bt_setpickopen.setEnabled(isPrinter);
                bt_printerinfo.setEnabled(isPrinter);
                bt_ReadLesson.setEnabled(isPrinter);
                bt_SetSpeed.setEnabled(isPrinter);
                bt_PrintSpecimen.setEnabled(isPrinter);
                bt_PStandard.setEnabled(isPrinter);
                bt_printlabe.setEnabled(isPrinter);
                bt_SetDensity.setEnabled(isPrinter);
                bt_setPianYiLiang.setEnabled(isPrinter);
                bt_setNV.setEnabled(isPrinter);
                tet_DensityNum.setEnabled(isPrinter);
                tet_SpeedNum.setEnabled(isPrinter);
                bt_doConnectUp.setEnabled(isPrinter);
                txt_ModelVER.setEnabled(isPrinter);

                if (isConnect && isUpgradeEnabled) {
                    txt_connectStatus.setBackgroundColor(Color.WHITE);
                    txt_connectStatus.setText("已启动升级模式");
                    bt_connect.setText("打印机已连接");
                } else if (! isPrinter){
                    txt_connectStatus.setBackgroundColor(Color.WHITE);
                    txt_connectStatus.setText("");
                    txt_ModelVER.setText("在连接后点击获取按钮");
                    bt_connect.setText("");
                } else if (isPrinter){
                    txt_connectStatus.setBackgroundColor(Color.WHITE);
                    txt_connectStatus.setText("已连接到打印机");
                    bt_connect.setText("打印机已连接");
                }else{
                    txt_connectStatus.setBackgroundColor(Color.WHITE);
                    txt_connectStatus.setText("启动升级模式失败");
                    bt_connect.setText("");
                }

                if (isChecked) {
                    txt_selectStatus.setBackgroundColor(Color.WHITE);
                } else {
                    txt_selectStatus.setBackgroundColor(Color.WHITE);
                }
            }
        });
    }




    /**
     * Variant called at the end of the upgrade-mode probe. It inverts isPrinter for the ordinary
     * print and setting controls, so with isPrinter true those are disabled. Only printer info,
     * the upgrade-mode button and the model field follow isPrinter directly. The status text
     * follows the same case order as uiControl.
     */
    private void uiUPControl() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bt_upgrade.setEnabled(isUpgradeEnabled);
                bt_connect.setEnabled(!isConnect || !isUpgradeEnabled);
                bt_PrintSelf.setEnabled(!isPrinter);
                bt_setpickclose.setEnabled(!isPrinter);
                bt_setpickopen.setEnabled(!isPrinter);
                bt_printerinfo.setEnabled(isPrinter);
                bt_ReadLesson.setEnabled(!isPrinter);
                bt_SetSpeed.setEnabled(!isPrinter);
                bt_PrintSpecimen.setEnabled(!isPrinter);
                bt_PStandard.setEnabled(!isPrinter);
                bt_printlabe.setEnabled(!isPrinter);
                bt_SetDensity.setEnabled(!isPrinter);
                bt_setPianYiLiang.setEnabled(!isPrinter);
                bt_setNV.setEnabled(!isPrinter);
                tet_DensityNum.setEnabled(!isPrinter);
                tet_SpeedNum.setEnabled(!isPrinter);
                bt_doConnectUp.setEnabled(isPrinter);
                txt_ModelVER.setEnabled(isPrinter);

                if (isConnect && isUpgradeEnabled) {
                    txt_connectStatus.setBackgroundColor(Color.WHITE);
                    txt_connectStatus.setText("已启动升级模式");
                    bt_connect.setText("打印机已连接");
                } else if (!isPrinter) {
                    txt_connectStatus.setBackgroundColor(Color.WHITE);
                    txt_connectStatus.setText("");
                    txt_ModelVER.setText("在连接后点击获取按钮");
                    bt_connect.setText("");
                } else if (isPrinter) {
                    txt_connectStatus.setBackgroundColor(Color.WHITE);
                    txt_connectStatus.setText("已连接到打印机");
                    bt_connect.setText("打印机已连接");
                } else {
                    txt_connectStatus.setBackgroundColor(Color.WHITE);
                    txt_connectStatus.setText("启动升级模式失败");
                    bt_connect.setText("");
                }

                if (isChecked) {
                    txt_selectStatus.setBackgroundColor(Color.WHITE);
                } else {
                    txt_selectStatus.setBackgroundColor(Color.WHITE);
                }
            }
        });
       }

    /**
     * Ends the whole app process at once by killing its own PID, so activity callbacks such as
     * onDestroy do not get a chance to run.
     */
    public void doNetUpfile()
    {
        int pid = android.os.Process.myPid();    //获取PID
        android.os.Process.killProcess(pid);     //结束进程
    }

    /**
     * Bound to the close button; it kills the process in the same immediate way as doNetUpfile.
     */
    public void doCloseApp(View view)
    {
        int pid = android.os.Process.myPid();    //获取PID
        android.os.Process.killProcess(pid);     //结束进程
    }

    /**
     * Maps the density field text to a level, sends the matching command and logs the decoded
     * reply. Only the exact texts 0 through 7 match. Anything else, such as 8, an empty field or 3
     * with a trailing space, leaves LeveInt at -1 and takes the default branch.
     */
    public void doSetDensity(View view)
    {
        // USB is reopened and checked before each command. If no device is found, the handler
        // stops with a Toast and sends nothing.
        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            Toast.makeText(this, "没有找到打印设备", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
            return;
        }

        Toast.makeText(this, "准备就绪可以设置浓度", Toast.LENGTH_SHORT).show();
        txt_log.setText("正在进行浓度设置......");
        int LeveInt = -1;
        String Concentrationstr =  tet_DensityNum.getText().toString();
        // The raw field text is logged before it is mapped, so the log shows exactly what was
        // entered.
        AddLogLine(Concentrationstr);

        switch(Concentrationstr)
        {
            case "0":
                LeveInt = 0;
                break;
            case "1":
                LeveInt = 1;
                break;
            case "2":
                LeveInt = 2;
                break;
            case "3":
                LeveInt = 3;
                break;
            case "4":
                LeveInt = 4;
                break;
            case "5":
                LeveInt = 5;
                break;
            case "6":
                LeveInt = 6;
                break;
            case "7":
                LeveInt = 7;
                break;
        }

        switch(LeveInt)
        {
            case 0:
                byte[] NO_concentration = {};
                mUsbAdmin.sendCommand(NO_concentration,100);
                break;
            case 1:
                byte[] NV1_concentration = {};
                mUsbAdmin.sendCommand(NV1_concentration,100);
                break;
            case 2:
                byte[] NV2_concentration = {};
                mUsbAdmin.sendCommand(NV2_concentration,100);
                break;
            case 3:
                byte[] NV3_concentration = {};
                mUsbAdmin.sendCommand(NV3_concentration,100);
                break;
            case 4:
                byte[] NV4_concentration = {};
                mUsbAdmin.sendCommand(NV4_concentration,100);
                break;
            case 5:
                byte[] NV5_concentration = {};
                mUsbAdmin.sendCommand(NV5_concentration,100);
                break;
            case 6:
                byte[] NV6_concentration = {};
                mUsbAdmin.sendCommand(NV6_concentration,100);
                break;
            case 7:
                byte[] NV7_concentration = {};
                mUsbAdmin.sendCommand(NV7_concentration,100);
                break;
            default:
                byte[] NV12_concentration = {};
                mUsbAdmin.sendCommand(NV12_concentration,100);
                break;
        }



        // Waits up to 1000 for the printer's reply. Every Java platform must support UTF-8, so the
        // decode does not reach its catch block and mStatus holds the reply text.
        byte[] ReadBack = mUsbAdmin.readCommand(1000);
        String mStatus = null;
        try {
            mStatus = new String(ReadBack, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        AddLogLine(mStatus);
    }

    /**
     * Exit confirmation: the positive button finishes this activity, and the negative one only
     * dismisses the dialog.
     */
    private void duihuakuang()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("").
                setMessage("确定要退出么?").setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        finish();
                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).create().show();
    }

    /**
     * Confirmation wrapper for the first sensor reading. The positive button runs youzhi_cmd; the
     * negative one shows the warning from jinggao_meichenggong.
     */
    private void youzhiceshi()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("").
                setMessage("打印机已正确出纸，点击[确定]").setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        youzhi_cmd();
                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                jinggao_meichenggong();
            }
        }).create().show();
    }

    /**
     * Wrapper of the same shape for the second reading, whose positive button runs wuzhi_cmd.
     */
    private void quzhiceshi() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("").
                setMessage("").setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        wuzhi_cmd();
                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                jinggao_meichenggong();
            }
        }).create().show();
    }

        /**
         * Shown whenever a step of the sensor calibration chain is cancelled. Its positive button
         * finishes the activity, so confirming the warning closes the screen.
         */
        private void jinggao_meichenggong() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("").
                    setMessage("没有按照正确步骤使用无法正确保存").setPositiveButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    }).setNegativeButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            }).create().show();
    }

    /**
     * Wrapper that starts the calibration chain at jingzhi_cmd.
     */
    private void jinzhiceshi() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("").
                    setMessage("").setPositiveButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            jingzhi_cmd();
                        }
                    }).setNegativeButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    jinggao_meichenggong();
                }
            }).create().show();
    }

    /**
     * First step of the sensor calibration. It sends the two-byte paper move command, then asks
     * the user to confirm that a label came out and to leave it in place, before youzhi_cmd takes
     * its reading. The follow-up dialog appears even when no device is found.
     */
    private void jingzhi_cmd() {

        byte[] PAPER_go = {0x1D, 0x0C};

        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            Toast.makeText(this, "没有找到打印设备", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
        } else {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
            txt_log.setText("走到出纸口位置......");
            mUsbAdmin.sendCommand(PAPER_go, 100);
            // USB is closed after each step, and the next step reopens it.
            mUsbAdmin.Closeusb();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("").
                setMessage("请确认出纸口走出一张标签，不要取走标签，点击[确定]").setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        youzhi_cmd();
                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                jinggao_meichenggong();
            }
        }).create().show();
    }

    /**
     * Second step: sends the reading command, stores a four-byte value in Quzhivs1 and logs it. It
     * then shows a dialog whose positive button runs wuzhi_cmd for the second reading. When no
     * device is found, Quzhivs1 keeps its old value but the dialog still appears.
     */
    private void youzhi_cmd() {

        byte[] RS_s_n0 = {};
        String Re_o_Str;
        int or;
        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            Toast.makeText(this, "没有找到打印设备", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
        } else {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
            txt_log.setText("");

            mUsbAdmin.sendCommand(RS_s_n0, 100);
            byte[] ReadBack = mUsbAdmin.readCommand(1000);

            //发送查询打印头命令并读健值
            if(ReadBack.length > 1 && ((ReadBack[0]==(byte)79&&ReadBack[1]==(byte)75)//"OK"
                    ||(ReadBack[0]==(byte)69&&ReadBack[1]==(byte)82)))//"ER"
            {
                // A reply that starts with an OK or ER acknowledgement is followed by the actual
                // value, so one more read is made with the same timeout.
                ReadBack = mUsbAdmin.readCommand(1000);
            }
            // 读数不足4字节时记为0
            or = ReadBack.length < 4 ? 0 : ((ReadBack[0]&0xff)*256*256*256)+((ReadBack[1]&0xff)*256*256)+((ReadBack[2]&0xff)*256)+(ReadBack[3]&0xff);
            // The value is the first four reply bytes, read as unsigned bytes with the most
            // significant first. For example, 0x00 0x00 0x05 0xDC gives 5*256+220 = 1500. Any
            // bytes after the fourth are ignored.
            Quzhivs1 = or;
            Re_o_Str = Integer.toString(or);
            AddLogLine(Re_o_Str);

            mUsbAdmin.Closeusb();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("").
                setMessage("").setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        wuzhi_cmd();
                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                jinggao_meichenggong();
            }
        }).create().show();
    }


    /**
     * Turns sendCommand's boolean into 1 for success and 0 for failure, using a 100 timeout.
     */
    public int WriteData(byte[] bData) {
        return mUsbAdmin.sendCommand(bData, 100) ? 1 : 0;
    }

    /**
     * Sends a three-byte status request whose last byte is the caller's selector and returns only
     * the first reply byte. An empty reply makes the array access throw
     * ArrayIndexOutOfBoundsException.
     */
    public byte GetRealTimeStatus(byte big) {
        byte[] cmd = {0x10, 0x04, big};
        mUsbAdmin.sendCommand(cmd, 100);
        return mUsbAdmin.readCommand(1000)[0];
    }

    /**
     * Reads the whole file into memory and sends it in one call with a 1000 timeout. The buffer is
     * sized from File.length() cast to int. If fewer bytes arrive, readFully throws EOFException,
     * and that or any other IOException returns false.
     */
    public boolean PrintBinaryFile(String strPRNFile) {
        try {
            byte[] data = new byte[(int) new File(strPRNFile).length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(strPRNFile))) {
                in.readFully(data);
            }
            return mUsbAdmin.sendCommand(data, 1000);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads once with the caller's timeout and decodes the bytes as UTF-8; the null return is
     * reached only through the encoding exception.
     */
    public String ReadData(int nTimeOut) {
        byte[] ReadBack = mUsbAdmin.readCommand(nTimeOut);
        try {
            return new String(ReadBack, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Final step: takes the second reading into Quzhivs2 and judges the calibration by how far it
     * fell below Quzhivs1. Success needs a full four-byte reply and a drop of more than 400. With
     * Quzhivs1 = 1500, a reading of 900 gives 600 and passes, while 1200 gives 300 and fails. The
     * reading is logged, with the failure text appended on failure, and the outcome is shown in a
     * dialog.
     */
    private void wuzhi_cmd() {
        byte[] RS_s_n1 = {};
        String Re_o_Str;
        int or;

        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            Toast.makeText(this, "没有找到打印设备", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
        } else {

            mUsbAdmin.sendCommand(RS_s_n1, 100);
            byte[] ReadBack = mUsbAdmin.readCommand(1000);

            or = ReadBack.length < 4 ? 0 : ((ReadBack[0]&0xff)*256*256*256)+((ReadBack[1]&0xff)*256*256)+((ReadBack[2]&0xff)*256)+(ReadBack[3]&0xff);
            Quzhivs2 = or;
            // 读数完整且有纸与无纸两次读数之差大于400才算学习成功
            int vs = Quzhivs1 - or;

            String zhenshi;
            String cuowu = "    学习失败，请严格按提示重新学习";
            // The length test also rejects a short reply. That reply was already turned into 0
            // above, and would otherwise pass whenever Quzhivs1 exceeds 400.
            if (vs > 400 && ReadBack.length >= 4) {
                Re_o_Str = "1";
                zhenshi= "";
            } else {
                Re_o_Str = "0";
                zhenshi =cuowu;
            }
            AddLogLine(or + zhenshi);

            mUsbAdmin.Closeusb();

            // Exactly one of these two blocks runs, chosen by the marker set just above.
            if (Re_o_Str == "0") {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("").
                        setMessage("学习失败，请严格按提示操作取纸传感器学习！").setPositiveButton("", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create().show();
            }
            if (Re_o_Str == "1") {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("").
                        setMessage("恭喜！学习成功！").setPositiveButton("", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create().show();
            }
        }


    }

    /**
     * Entry point of the sensor calibration chain. After the passcode check it reminds the user
     * that paper must be loaded; confirming runs jingzhi_cmd and cancelling shows the warning.
     */
    public void doPrintSpecimen(View view) {
        String KouLing = txt_KouLing2.getText().toString();
        // Either of two fixed passcodes is accepted. Any other text, including an empty field,
        // logs a retry message and stops. The same two-level check guards each protected handler
        // below.
        if (!"888888".equals(KouLing)){
            if (!"123456".equals(KouLing)) {
                AddLogLine("口令不对,请重新输入后重试！");
                return;
            }
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("").
                setMessage("打印机内必须有纸，确定后继续").setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        jingzhi_cmd();
                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                jinggao_meichenggong();
            }
        }).create().show();
    }

    /**
     * Passcode-protected: sends one command and shows a dialog titled for label learning mode. No
     * reply is read.
     */
    public void doSetFi(View view) {
        byte[] Fi_AutoFun = {};
        String guiling = txt_KouLing2.getText().toString();
        if (!"888888".equals(guiling)){
            if (!"123456".equals(guiling)) {
                AddLogLine("口令不对,请重新输入后重试！");
                return;
            }
        }

        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            Toast.makeText(this, "没有找到打印设备", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
            return;
        }
        Toast.makeText(this, "操作完成请继续...", Toast.LENGTH_SHORT).show();
        txt_log.setText("");
        mUsbAdmin.sendCommand(Fi_AutoFun, 100);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("标签学习模式").
                setMessage("").setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).create().show();
    }

    /**
     * Works like doSetFi but sends its own command, and the log and dialog text name adaptive
     * mode.
     */
    public void doSetAd(View view) {
        byte[] Ad_AutoFun = {};
        String guiling = txt_KouLing2.getText().toString();
        if (!"888888".equals(guiling)){
            if (!"123456".equals(guiling)) {
                AddLogLine("口令不对,请重新输入后重试！");
                return;
            }
        }

        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            Toast.makeText(this, "没有找到打印设备", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
            return;
        }
        Toast.makeText(this, "操作完成请继续...", Toast.LENGTH_SHORT).show();
        txt_log.setText("自适应模式设置！");
        mUsbAdmin.sendCommand(Ad_AutoFun, 100);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("标签学习模式").
                setMessage("自适应模式！").setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).create().show();
    }



    /**
     * Passcode-protected: sends the command and reports that the pick-up sensor was opened without
     * reading any reply. The success message therefore only reflects that a printer was found.
     */
    public void doSetPickUpOn(View view) {
        byte[] Open_AutoFun = {};
        String guiling = txt_KouLing2.getText().toString();
        if (!"888888".equals(guiling)){
            if (!"123456".equals(guiling)) {
                AddLogLine("口令不对,请重新输入后重试！");
                return;
            }
        }

        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            Toast.makeText(this, "没有找到打印设备", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
            return;
        }
        Toast.makeText(this, "操作完成请继续...", Toast.LENGTH_SHORT).show();
        txt_log.setText("打开取纸传感器成功！");
        mUsbAdmin.sendCommand(Open_AutoFun, 100);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("").
                setMessage("打开取纸传感器成功！").setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).create().show();
    }

    /**
     * Counterpart to doSetPickUpOn with its own command; it also reads no reply.
     */
    public void doSetPickUpOff(View view) {
        byte[] Close_AutoFun = {};
        String guiling = txt_KouLing2.getText().toString();
        if (!"888888".equals(guiling)){
            if (!"123456".equals(guiling)) {
                AddLogLine("口令不对,请重新输入后重试！");
                return;
            }
        }

        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            Toast.makeText(this, "没有找到打印设备", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
            return;
        }
        Toast.makeText(this, "操作完成请继续...", Toast.LENGTH_SHORT).show();
        txt_log.setText("");
        mUsbAdmin.sendCommand(Close_AutoFun, 100);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("").
                setMessage("").setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).create().show();
    }

    /**
     * Sends one command with no passcode and reads no reply; only the log text states what it
     * turns off.
     */
    public void doCloseAutoFun(View view) {
        byte[] Close_AutoFun = {};
        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            Toast.makeText(this, "没有找到打印设备", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
            return;
        }
        Toast.makeText(this, "操作完成请继续...", Toast.LENGTH_SHORT).show();
        txt_log.setText("关闭WIN下自动功能成功！");
        mUsbAdmin.sendCommand(Close_AutoFun, 100);
    }

    /**
     * Sends a label print command, then reads for up to 200 and throws the result away.
     */
    public void doPrintLabe(View view) {
        byte[] Lable001 = {};
        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            Toast.makeText(this, "没有找到打印设备", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
            return;
        }
        Toast.makeText(this, "准备就绪可以使用", Toast.LENGTH_SHORT).show();
        txt_log.setText("");
        mUsbAdmin.sendCommand(Lable001, 100);
        mUsbAdmin.readCommand(200);
    }


    /**
     * Calibration step run from doPStandard's dialog. It sends a preparatory command with a 1000
     * timeout, then the calibration command, reads the reply and inspects its first two
     * characters.
     */
    public void dopPStandard()
    {
        byte[] Study = {};
        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            Toast.makeText(this, "没有找到打印设备", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
            return;
        }
        Toast.makeText(this, "准备就绪可以使用", Toast.LENGTH_SHORT).show();
        txt_log.setText("....");

        byte[] NO_fankui = {};
        mUsbAdmin.sendCommand(NO_fankui, 1000);

        mUsbAdmin.sendCommand(Study, 100);
        byte[] ReadBack = mUsbAdmin.readCommand(1000);
        String mStatus = null;
        try {
            mStatus = new String(ReadBack, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        // Math.min keeps substring in range for replies shorter than two characters, including an
        // empty one.
        String zf = mStatus.substring(0, Math.min(2, mStatus.length()));

            if (zf.equals("")) {
                txt_log.setText("校准失败,请确保打印机内无纸后校准!");
                AlertDialog.Builder shibai = new AlertDialog.Builder(this);
                shibai.setIcon(android.R.drawable.ic_dialog_alert).setTitle("").
                        setMessage("").setPositiveButton("", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                         }
                             }).setNegativeButton("", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {

                            }
                            }).create().show();
                            }



        if (zf.equals("")) {
            txt_log.setText("");
            AlertDialog.Builder meichenggong = new AlertDialog.Builder(this);
            meichenggong.setIcon(android.R.drawable.ic_dialog_alert).setTitle("").
                    setMessage("").setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).setNegativeButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
                })
                    .create().show();
        }
    }


    /**
     * Passcode-protected front for calibration. The user must confirm the printer holds no paper
     * before dopPStandard runs; cancelling does nothing.
     */
    public void doPStandard(View view) {
        String guiling = txt_KouLing2.getText().toString();
        if (!"888888".equals(guiling)){
            if (!"123456".equals(guiling)) {
                AddLogLine("口令不对,请重新输入后重试！");
                return;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("").
                setMessage("校准之前，必须保证打印机内无纸，才能点击[确定]").setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dopPStandard();
            }
        }).setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
         }).create().show();
    }

    /**
     * Shows the label learning notice and then sends the learning command without waiting. show()
     * returns immediately, so the command goes out while the dialog is still on screen, and the
     * end message is reported as soon as it is sent.
     */
    public void doReadLesson(View view) throws InterruptedException {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("").
                setMessage("标签学习时打印机内必须有纸，学习完成后会走到新标签打印首行位置。").setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).create().show();

        byte[] Study = {};
        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            Toast.makeText(this, "没有找到打印设备", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
            return;
        }
        Toast.makeText(this, "标签学习结束", Toast.LENGTH_SHORT).show();
        txt_log.setText("标签学习结束");
        mUsbAdmin.sendCommand(Study, 100);

        // USB is closed right after sending; no reply is read.
        mUsbAdmin.Closeusb();
    }

    /**
     * Sends the command whose log text says pick-up detection is turned off. Like the next three
     * handlers, it needs no passcode and reads no reply.
     */
    public void dosetShiQuclose(View view) {
        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            Toast.makeText(this, "没有找到打印设备", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
            return;
        }
        Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
        txt_log.setText("关闭拾取检测功能");

        //关闭拾取检测命令
        byte[] Close_AutoFun = {};
        mUsbAdmin.sendCommand(Close_AutoFun, 100);
    }

    /**
     * Sends the command whose log text says automatic retraction is turned on.
     */
    public void dosetHuiTuiopen(View view) {
        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            Toast.makeText(this, "没有找到打印设备", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
            return;
        }
        Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
        txt_log.setText("打开自动回退功能");
        //打开自动回退命令
        byte[] Open_AutoFun = {};
        mUsbAdmin.sendCommand(Open_AutoFun, 100);
    }

    /**
     * Sends the command whose log text says automatic retraction is turned off.
     */
    public void dosetHuiTuiclose(View view) {
        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            Toast.makeText(this, "没有找到打印设备", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
            return;
        }
        Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
        txt_log.setText("关闭自动回退功能");
        //关闭回退命令
        byte[] Close_AutoFun = {};
        mUsbAdmin.sendCommand(Close_AutoFun, 100);
    }

    /**
     * Sends the command whose log text says pick-up detection is turned on.
     */
    public void dosetShiQuopen(View view) {
        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            Toast.makeText(this, "没有找到打印设备", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
            return;
        }
        Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
        txt_log.setText("打开拾取检测功能");
        //打开拾取检测命令
        byte[] Open_AutoFun = {};
        mUsbAdmin.sendCommand(Open_AutoFun, 100);
    }

    /**
     * Passcode-protected: writes the spinner's offset to the printer as a seven-byte command. The
     * command is a three-byte header followed by the offset scaled by 8 as a 32-bit value, most
     * significant byte first. It then reads the reply and checks its first two characters.
     */
    public void doSetSetPianYiLiang(View view) {
        String guiling = txt_KouLing2.getText().toString();
        if (!"888888".equals(guiling)){
            if (!"123456".equals(guiling)) {
                AddLogLine("口令不对,请重新输入后重试！");
                return;
            }
        }

        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            Toast.makeText(this, "没有找到打印设备", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
            return;
        }
        Toast.makeText(this, "准备就绪可以设置速度", Toast.LENGTH_SHORT).show();
        txt_log.setText("正在进行偏移量设置");
        String Offsetstr = pianyl;
        AddLogLine(Offsetstr);

        // parseDouble throws NumberFormatException on non-numeric text, and NullPointerException
        // if the spinner has not yet reported a selection.
        double pyl = Double.parseDouble(Offsetstr);

        // 偏移量乘8后按高位在前拆成4个字节
        long total = (long) (pyl * 8);
        // Splits the scaled value into four bytes, most significant first. For an offset of 2.5:
        // total = 20, low24 = 20, low16 = 20, giving bytes 0, 0, 0, 20. For 40: total = 320,
        // giving 0, 0, 1, 64. The cast truncates toward zero, so 2.56 also becomes 20.
        long low24 = total % 0x1000000;
        long low16 = low24 % 0x10000;
        byte pylfx1 = (byte) (total / 0x1000000);
        byte pylfx2 = (byte) (low24 / 0x10000);
        byte pylfx3 = (byte) (low16 / 0x100);
        byte pylfx4 = (byte) (low16 % 0x100);

        // doResVer reverses this by reading four bytes back and dividing by 8.
        byte[] cmdOffset = {(byte)0x1F, (byte)0x30, (byte)0x8B, pylfx1, pylfx2, pylfx3, pylfx4};

        mUsbAdmin.sendCommand(cmdOffset, 100);

        byte[] ReadBack = mUsbAdmin.readCommand(1000);
        String Backstr = null;
        try {
            Backstr = new String(ReadBack, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Only the first two characters of the reply decide which dialog follows, and Math.min
        // prevents an exception on shorter replies.
        String ReadData = Backstr.substring(0, Math.min(2, Backstr.length()));

        if (ReadData.equals("")) {
            txt_log.setText("");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("").
                    setMessage("").setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).setNegativeButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).create().show();
        }


        if (ReadData.equals("")) {

            txt_log.setText("设置偏移量成功");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("").
                    setMessage("").setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).setNegativeButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).create().show();
        }
    }

    /**
     * Works like doSetDensity but for 16 speed levels. Exact texts 0 through 15 select a command;
     * anything else sends nothing and shows the allowed range. The reply read that follows runs in
     * both cases and waits up to 1000.
     */
    public void doSetSpeed(View view) {
        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            Toast.makeText(this, "没有找到打印设备", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
            return;
        }
        Toast.makeText(this, "准备就绪可以设置速度", Toast.LENGTH_SHORT).show();
        txt_log.setText("正在进行速度设置......");
        int LeveInt = -1;
        String Speedstr = tet_SpeedNum.getText().toString();
        AddLogLine(Speedstr);

        //修改速度命令
        switch (Speedstr) {
            case "0":
                LeveInt = 0;
                break;
            case "1":
                LeveInt = 1;
                break;
            case "2":
                LeveInt = 2;
                break;
            case "3":
                LeveInt = 3;
                break;
            case "4":
                LeveInt = 4;
                break;
            case "5":
                LeveInt = 5;
                break;
            case "6":
                LeveInt = 6;
                break;
            case "7":
                LeveInt = 7;
                break;
            case "8":
                LeveInt = 8;
                break;
            case "9":
                LeveInt = 9;
                break;
            case "10":
                LeveInt = 10;
                break;
            case "11":
                LeveInt = 11;
                break;
            case "12":
                LeveInt = 12;
                break;
            case "13":
                LeveInt = 13;
                break;
            case "14":
                LeveInt = 14;
                break;
            case "15":
                LeveInt = 15;
                break;
        }
        switch (LeveInt) {
            case 0:
                byte[] V0_velocity = {};
                mUsbAdmin.sendCommand(V0_velocity, 100);
                break;
            case 1:
                byte[] V1_velocity = {};
                mUsbAdmin.sendCommand(V1_velocity, 100);
                break;
            case 2:
                byte[] V2_velocity = {};
                mUsbAdmin.sendCommand(V2_velocity, 100);
                break;
            case 3:
                byte[] V3_velocity = {};
                mUsbAdmin.sendCommand(V3_velocity, 100);
                break;
            case 4:
                byte[] V4_velocity = {};
                mUsbAdmin.sendCommand(V4_velocity, 100);
                break;
            case 5:
                byte[] V5_velocity = {};
                mUsbAdmin.sendCommand(V5_velocity, 100);
                break;
            case 6:
                byte[] V6_velocity = {};
                mUsbAdmin.sendCommand(V6_velocity, 100);
                break;
            case 7:
                byte[] V7_velocity = {};
                mUsbAdmin.sendCommand(V7_velocity, 100);
                break;
            case 8:
                byte[] V8_velocity = {};
                mUsbAdmin.sendCommand(V8_velocity, 100);
                break;
            case 9:
                byte[] V9_velocity = {};
                mUsbAdmin.sendCommand(V9_velocity, 100);
                break;
            case 10:
                byte[] v10_velocity = {};
                mUsbAdmin.sendCommand(v10_velocity, 100);
                break;
            case 11:
                byte[] V11_velocity = {};
                mUsbAdmin.sendCommand(V11_velocity, 100);
                break;
            case 12:
                byte[] v12_velocity = {};
                mUsbAdmin.sendCommand(v12_velocity, 100);
                break;
            case 13:
                byte[] V13_velocity = {};
                mUsbAdmin.sendCommand(V13_velocity, 100);
                break;
            case 14:
                byte[] v14_velocity = {};
                mUsbAdmin.sendCommand(v14_velocity, 100);
                break;
            case 15:
                byte[] V15_velocity = {};
                mUsbAdmin.sendCommand(V15_velocity, 100);
                break;
            default:
                txt_log.setText("设置值只能在0-15之间，请重试！");
                break;
        }



        byte[] ReadBack = mUsbAdmin.readCommand(1000);
        String mStatus = null;
        try {
            mStatus = new String(ReadBack, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        AddLogLine(mStatus);
    }

    //打印自检
    public void doPrintSelf(View view) {
        // Asks the user not to take the paper, then runs doPrtSelf on confirmation.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("").
                setMessage("打印自检时，请不要收纸，再点击[确定]").setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doPrtSelf();
                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).create().show();
    }

    /**
     * Sends the self-test print command and logs whatever reply arrives within 500.
     */
    public void doPrtSelf() {
        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            Toast.makeText(this, "没有找到打印设备", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
            return;
        }
        Toast.makeText(this, "准备就绪可以打印", Toast.LENGTH_SHORT).show();
        txt_log.setText("打印机正在进行自检打印......");
        //自检打印
        byte[] Self_test = {};
        mUsbAdmin.sendCommand(Self_test, 100);
        byte[] ReadBack = mUsbAdmin.readCommand(500);
        String mStatus = null;
        try {
            mStatus = new String(ReadBack, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        AddLogLine(mStatus);

    }

    //标签学习
    public void doSelfStuday(View view) {
        // Sends the label learning command directly, with no passcode, no prompt and no reply
        // read.
        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            Toast.makeText(this, "没有找到打印设备", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
            return;
        }
        Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
        txt_log.setText("");
        AddLogLine("");
        //标签学习命令
        byte[] Study = {};
        mUsbAdmin.sendCommand(Study, 100);
    }

    //恢复默认设置
    public void doRestoreDefaults(View view) {
        // Passcode-protected: sends the same preparatory command as dopPStandard with a 1000
        // timeout, then the restore command, and logs the reply.
        String guiling = txt_KouLing2.getText().toString();
        if (!"888888".equals(guiling)){
            if (!"123456".equals(guiling)) {
                AddLogLine("口令不对,请重新输入后重试！");
                return;
            }
        }

        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            Toast.makeText(this, "没有找到打印设备", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
            return;
        }
        Toast.makeText(this, "准备就绪可以操作", Toast.LENGTH_SHORT).show();
        txt_log.setText("打印机正在进行恢复默认值......");

        byte[] NO_fankui  = {};
        mUsbAdmin.sendCommand(NO_fankui, 1000);
        //恢复默认设置命令
        byte[] RDefaults = {};
        mUsbAdmin.sendCommand(RDefaults, 100);

        byte[] ReadBack = mUsbAdmin.readCommand(1000);

        String mStatus = null;

        try {
            mStatus = new String(ReadBack, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Clearing the log here happens at once, while AddLogLine posts to handler. Afterwards the
        // log therefore shows only the reply text.
        txt_log.setText("");
        AddLogLine(mStatus);
    }

    //读取版本信息
    public void doResVer(View view) {
        // Reads printer information in a fixed order: model, software version, speed, density and
        // offset. Each item sends a query and reads for up to 1000. Model and version fill
        // txt_ModelVER, and speed, density and offset fill their own fields. If no device is
        // found, it returns silently without a Toast.
        byte[] NO_fankui = {};

        //读机型命令
        byte[] READ_M = {};

       //读软件版本
        byte[] READ_sw = {};

        //读浓度值
        byte[] READ_n = {};
        //读速度值
        byte[] READ_s = {};
        //读偏移值
        byte[] READ_fx = {};
        String strs = null;
        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
            return;
        }

        mUsbAdmin.sendCommand(NO_fankui, 100);
        mUsbAdmin.sendCommand(READ_M, 100);
        byte[] ReadBack = mUsbAdmin.readCommand(1000);
        try {
            strs = new String(ReadBack, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The model reply replaces the field text, and the version reply below is appended to it.
        txt_ModelVER.setText("" + strs);

        mUsbAdmin.sendCommand(READ_sw, 100);
        byte[] READsw = mUsbAdmin.readCommand(1000);
        try {
            strs = new String(READsw, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        txt_ModelVER.append("" + strs);

        mUsbAdmin.sendCommand(READ_s, 100);
        byte[] READs = mUsbAdmin.readCommand(1000);

        // Only a first byte of 0 to 15 is translated. Any other value leaves strs as it was after
        // the version read, and an empty reply makes READs[0] throw.
        if(READs[0] == 0) strs= "0";
        if(READs[0] == 1) strs= "1";
        if(READs[0] == 2) strs= "2";
        if(READs[0] == 3) strs= "3";
        if(READs[0] == 4) strs= "4";
        if(READs[0] == 5) strs= "5";
        if(READs[0] == 6) strs= "6";
        if(READs[0] == 7) strs= "7";
        if(READs[0] == 8) strs= "8";
        if(READs[0] == 9) strs= "9";
        if(READs[0] == 10) strs= "10";
        if(READs[0] == 11) strs= "11";
        if(READs[0] == 12) strs= "12";
        if(READs[0] == 13) strs= "13";
        if(READs[0] == 14) strs= "14";
        if(READs[0] == 15) strs= "15";
        tet_SpeedNum.setText(strs);

        mUsbAdmin.sendCommand(READ_n, 100);
        byte[] READn = mUsbAdmin.readCommand(1000);
        // Density accepts 0 to 7, the same range doSetDensity sends; other values leave strs as it
        // was after the speed step.
        if(READn[0] == 0) strs= "0";
        if(READn[0] == 1) strs= "1";
        if(READn[0] == 2) strs= "2";
        if(READn[0] == 3) strs= "3";
        if(READn[0] == 4) strs= "4";
        if(READn[0] == 5) strs= "5";
        if(READn[0] == 6) strs= "6";
        if(READn[0] == 7) strs= "7";
        tet_DensityNum.setText(strs);

        mUsbAdmin.sendCommand(READ_fx, 100);
        byte[] READfx = mUsbAdmin.readCommand(1000);
        double or;
        if (READfx.length >= 4) {
            // Rebuilds the offset from four unsigned bytes, most significant first, and divides by
            // 8, the inverse of doSetSetPianYiLiang. Bytes 0, 0, 0, 20 give 20, shown as 2.5. A
            // reply shorter than four bytes leaves the field unchanged.
            or = ((READfx[0]&0xff)*256*256*256)+((READfx[1]&0xff)*256*256)+((READfx[2]&0xff)*256)+(READfx[3]&0xff);
            strs = String.valueOf(or/8.0);
            txt_WalkNum.setText(strs);
        }

        mUsbAdmin.Closeusb();

    }

    //连接
    public void doConnect(View view) throws InterruptedException
    {
        // conTest only opens USB and checks its status. On success, the log, size text and
        // progress are cleared and isConnect and isPrinter are set, so uiControl enables the
        // printer controls. On failure only isConnect is cleared, and isPrinter keeps its previous
        // value.
        boolean con = conTest();
        if (con) {
            Toast.makeText(this, "打印机连接成功", Toast.LENGTH_SHORT).show();
            txt_log.setText("");
            txt_size.setText("");
            pg_upgrade.setProgress(0);
            isConnect = true;
            isUpgraded = false;
            isPrinter = true;
        } else {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
            isConnect = false;
        }
        uiControl();
    }

    /**
     * Confirmation before entering upgrade mode. The positive button runs doUpTest, which starts
     * the mode probe on a worker thread and returns as soon as USB is found. The flags set here
     * therefore describe the connection, not the probe result; the probe later sets
     * isUpgradeEnabled and calls uiUPControl itself.
     */
    private void openDialog(String message, String title) {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                                boolean con = doUpTest();
                                if (con) {
                                    txt_log.setText("");
                                    txt_size.setText("");
                                    pg_upgrade.setProgress(0);
                                    isConnect = true;
                                    isUpgraded = false;
                                    isPrinter = true;
                                } else {
                                    isConnect = false;
                                }
                                uiControl();
                            }
            })
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }


    /**
     * Passcode-protected entry to upgrade mode. The message warns that once the printer is in
     * upgrade mode it must be upgraded, and powering it off and on does not undo this.
     */
    public void doConnectUp(View view) {

        String guiling = txt_KouLing2.getText().toString();
        if (!"888888".equals(guiling)){
            if (!"123456".equals(guiling)) {
                AddLogLine("口令不对,请重新输入后重试！");
                return;
            }
        }

        String message = "确定进入升级模式吗？确定：则必须升级，无法退出；取消：放弃升级。（一旦进入升级模式后开关机不可恢复）";
        String title = "";

        openDialog(message,title);

    }

    /**
     * Opens the system picker for any file type, and the chosen file arrives in onActivityResult.
     * API levels above 19 use ACTION_OPEN_DOCUMENT; older ones use ACTION_GET_CONTENT.
     */
    public void doSelectFile(View view)
    {

        verifyPermission(this);
        // 用户选择文件后进行判断文件是否存在和有效
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) { // Android 4.4之上
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            startActivityForResult(intent, 1);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            startActivityForResult(intent, 1);
        }
    }

    /**
     * Same picker with the same request code 1, so onActivityResult cannot tell the two entry
     * points apart and handles both identically.
     */
    public void doSelectSVRFile()
    {
        verifyPermission(this);
        // 用户选择文件后进行判断文件是否存在和有效
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) { // Android 4.4之上
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            startActivityForResult(intent, 1);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            startActivityForResult(intent, 1);
        }
    }

    /**
     * Handles any successful pick regardless of request code. It opens the content as a buffered,
     * counting stream and marks its start. It falls back to a filesystem path only when opening
     * fails, then runs CheckOSFile to classify and check the file and refreshes the controls.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {

            Uri uri = data.getData();
            AddLogLine(uri.toString());
            mPath = null;
            mInput = null;
            try {
                mInput = new CountingInputStream(new BufferedInputStream(getContentResolver().openInputStream(uri)));
                // Marks the beginning of the stream, using the number of bytes available() reports
                // at this moment as the read limit.
                mInput.mark(mInput.available());
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A null stream means opening threw above. UriUtils then resolves a path, which may
            // itself be null, and CheckOSFile returns early when both are null.
            if (mInput == null) {
                mPath = UriUtils.getFilePathByUri(this.getApplicationContext(), uri);
                txt_selectStatus.setText(mPath);
            } else {
                txt_selectStatus.setText("");
            }

            isSelected = true;
            CheckOSFile();
            uiControl();
            Toast.makeText(this, mPath, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Looks up the MediaStore DATA column for the URI and returns the first row's value. It
     * returns null when the query yields no cursor or no rows, and closes the cursor either way.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (null != cursor && cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        }
        if (null != cursor) {
            cursor.close();
        }
        return res;
    }

    /**
     * Passcode-protected: re-checks the connection exactly as doConnect does, then starts upgrade
     * only when connected and CheckOSFile produced an UpgradeFile. A font file leaves _fileUpgrade
     * null, so in that case it stops here with a Toast.
     */
    public void doUpgrade(View view) {


        String guiling = txt_KouLing2.getText().toString();
        if (!"888888".equals(guiling)){
            if (!"123456".equals(guiling)) {
                AddLogLine("口令不对,请重新输入后重试！");
                return;
            }
        }

        try {
            boolean con = conTest();
            if (con) {
                Toast.makeText(this, "打印机连接成功", Toast.LENGTH_SHORT).show();
                txt_log.setText("");
                txt_size.setText("");
                pg_upgrade.setProgress(0);
                isConnect = true;
                isUpgraded = false;
                isPrinter = true;
            } else {
                Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
                isConnect = false;
            }
            uiControl();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (!isConnect || _fileUpgrade == null) {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
            return;
        }
        else { upgrade();
            }

    }

    /**
     * Opens USB and returns the result of the status check. Nothing in it throws
     * InterruptedException; the throws clause only makes callers catch it.
     */
    public boolean conTest() throws InterruptedException {
            mUsbAdmin.Openusb();


        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta) {
                    return false;
                }
        return true;
        }

    /**
     * Like conTest, but on success it also starts doUpgradeModeEnable, whose probe runs on its own
     * thread; true only means a device was found.
     */
    public boolean doUpTest()
    {
        mUsbAdmin.Openusb();
        boolean sta = mUsbAdmin.GetUsbStatus();
        if (!sta)
        {
            return false;
        }
        doUpgradeModeEnable();

        return true;
    }

    /**
     * Classifies the selected file by its first two bytes. 0x1C 0x7F marks a font file, handled by
     * FontFile with _iUpdateKind = 3; anything else becomes an UpgradeFile whose GetKind sets
     * _iUpdateKind. The checker's message is logged, and isChecked becomes true only if it
     * contains the pass text. isChecked and _fileUpgrade are reset first, so a font file or an
     * exception leaves no upgrade file behind.
     */
    private void CheckOSFile() {
        try {
            Log.e("111111111111111", "111111111111111111111");
            isChecked = false;
            _fileUpgrade = null;
            InputStream dataFileStream = mInput;
            if (dataFileStream == null && mPath == null)
            {
                return;
            } else if (dataFileStream == null) {
                // A path-based stream is opened here only for the header and is closed below. The
                // content stream in mInput stays open and is handed on after its first two bytes
                // have been read.
                dataFileStream = new FileInputStream(mPath);
            }
            Log.e("111111111111111", "222222222222222222");
            // read() returns -1 at end of stream, so a file shorter than two bytes never matches
            // the font header and goes to UpgradeFile.
            int iFlag1 = dataFileStream.read();
            int iFlag2 = dataFileStream.read();

            if (mPath != null) {
                dataFileStream.close();
            }
            Log.e("111111111111111", "3333333333333333");
            String mRet;
            // 文件头为 0x1C 0x7F 的是字库文件
            if (iFlag1 == 0x1C && iFlag2 == 0x7F) {
                if (mPath != null) {
                    _fileFont = new FontFile(mPath);
                } else {
                    _fileFont = new FontFile(mInput);
                }

                mRet = _fileFont.CheckFile();
                _iUpdateKind = 3;
            } else {
                if (mPath != null) {
                    _fileUpgrade = new UpgradeFile(mPath, this);
                } else {
                    _fileUpgrade = new UpgradeFile(mInput);
                }
                mRet = _fileUpgrade.CheckFile();
                _iUpdateKind = _fileUpgrade.GetKind();
            }
            Log.e("111111111111111", "44444444444444444444");
            AddLogLine(mRet);
            if (mRet.indexOf("升级文件检查通过") != -1) {
                isChecked = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Passcode-protected sequence: runs doUpTest, pauses 1 s, re-checks with conTest, pauses 0.5
     * s, runs doUpTest again and finally opens the file picker. Each successful doUpTest starts
     * its own probe thread, so two probes can run at the same time. The pauses block the thread
     * that called this handler.
     */
    public void doDownloadSvr(View view) {

        String guiling = txt_KouLing2.getText().toString();
        if (!"888888".equals(guiling)) {
            if (!"123456".equals(guiling)) {
                AddLogLine("口令不对,请重新输入后重试！");
                return;
            }
        }

        try {
            boolean con = doUpTest();
            if (con) {
                txt_log.setText("");
                txt_log2.setText("");
                txt_size.setText("");
                pg_upgrade.setProgress(0);
                isConnect = true;
                isUpgraded = false;
                isPrinter = true;
            } else {
                isConnect = false;
            }
            uiControl();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            boolean con = conTest();
            if (con) {
                Toast.makeText(this, "打印机连接成功", Toast.LENGTH_SHORT).show();
                txt_log.setText("");
                txt_log2.setText("");
                txt_size.setText("");
                pg_upgrade.setProgress(0);
                isConnect = true;
                isUpgraded = false;
                isPrinter = true;
            } else {
                Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
                isConnect = false;
            }
            uiControl();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            boolean con = doUpTest();
            if (con) {
                txt_log.setText("");
                txt_log2.setText("");
                txt_size.setText("");
                pg_upgrade.setProgress(0);
                isConnect = true;
                isUpgraded = false;
                isPrinter = true;
            } else {
                isConnect = false;
            }
            uiControl();
        } catch (Exception e) {
            e.printStackTrace();
        }
        doSelectSVRFile();

    }


    /**
     * Switches the printer into upgrade mode and confirms it. For the two PID and VID pairs
     * checked below, the switch command and its 1 s pause are skipped; any other device gets them
     * first. A worker thread then probes up to 30 times and sets isUpgradeEnabled when the reply
     * contains the upgrade tool banner.
     */
    private void doUpgradeModeEnable() {
        AddLogLine("打印机升级模式启动中");
        // The IDs are compared as exact strings, so their text form must match the literals below
        // character for character.
        String PID = mUsbAdmin.mUsbPID;
        String VID = mUsbAdmin.mUsbVID;
        boolean isA62 = false;
        if ("290".equals(PID)&&"2502".equals(VID))
        {
            isA62 = true;
        }
        if ("21930".equals(PID)&&"6645".equals(VID))
        {
            isA62 = true;
        }
        if (!isA62)
        {
            byte[] cmd = new byte[] {};
            mUsbAdmin.sendCommand(cmd, 100);

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }

        // 最多尝试30次，等待打印机回应升级工具的标识
        Runnable runnable = new Runnable() {
            public void run() {
                // Each try waits 100, sends the one-byte probe 0x55 and reads for up to 1000, so
                // 30 failed tries can take over half a minute. A dot is logged after each failure.
                for (int i = 0; i < 30; i++) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    byte[] cmdModel = new byte[]{(byte) 0x55};
                    mUsbAdmin.sendCommand(cmdModel, 100);

                    byte[] response = mUsbAdmin.readCommand(1000);
                    String mStatus = null;
                    try {
                        mStatus = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // The banner may appear anywhere in the reply, and the loop stops at the first
                    // match.
                    if (mStatus.indexOf("===== Upgrade Tool for Cutter V1.0 =====") != -1) {
                        isUpgradeEnabled = true;
                        uiControl();
                        break;
                    }
                    AddLog(".");
                }

                // On failure the status texts are cleared, a blank line is logged and USB is
                // closed.
                if (!isUpgradeEnabled) {
                    try {
                        bt_connect.setText("");
                        txt_connectStatus.setText("");
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    AddLogLine("");
                    mUsbAdmin.Closeusb();
                } else {
                    AddLogLine("已启动升级模式！选择升级文件后，再点击升级！！！");
                }
                // uiUPControl runs in either case, switching the controls to the upgrade-mode
                // layout.
                uiUPControl();
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Polls the upgrade every 500 on its own thread and posts progress and size to the views.
     * Completion is detected from the bar itself: when its value exceeds 98 (99 or 100, but not
     * 98), every connection flag is cleared, isUpgraded is set, the bar is reset and uiControl is
     * called, and the loop ends.
     */
    private void updateProgress(final UpgradeFile fileUpgrade) {
        Runnable runnable = new Runnable() {
            public void run() {
                while (true) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pg_upgrade.setProgress(fileUpgrade.GetProgress());
                            txt_size.setText(fileUpgrade.GetSize());
                        }
                    });
                    // setProgress is posted, so this read can see the value from an earlier pass,
                    // and the finish may be noticed one interval late.
                    if (pg_upgrade.getProgress() > 98) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isConnect = false;
                                isChecked = false;
                                isUpgradeEnabled = false;
                                isSelected = false;
                                isPrinter = false;

                                isUpgraded = true;
                                pg_upgrade.setProgress(0);
                                txt_selectStatus.setText("......");
                                uiControl();
                            }
                        });
                        break;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

            }
        };
        new Thread(runnable).start();
    }

    /**
     * Checks USB, then on a worker thread logs, sends the probe byte 0x55 and logs the reply, with
     * 500 pauses around each step. It then starts an UpdateARM with this activity and the file and
     * launches the progress poller. fileUpgrade is captured once, so a later file selection does
     * not change the file of a running upgrade.
     */
    private void upgrade() {
        boolean sta;
        final UpgradeFile fileUpgrade = _fileUpgrade;
        try {
            sta = mUsbAdmin.GetUsbStatus();
            if (sta) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        AddLog("");

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        byte[] cmdModel = new byte[]{(byte) 0x55};
                        mUsbAdmin.sendCommand(cmdModel, 100);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        byte[] response = mUsbAdmin.readCommand(1000);
                        String mStatus = null;
                        try {
                            mStatus = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        AddLogLine(mStatus);

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        UpdateARM upMain = new UpdateARM(MainActivity.this, fileUpgrade);
                        upMain.start();
                        updateProgress(fileUpgrade);
                    }
                };
                new Thread(runnable).start();
            } else {
                // Marks the file status red when the printer cannot be reached at upgrade time.
                txt_selectStatus.setBackgroundColor(Color.RED);
                Toast.makeText(this, "无法访问打印机", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
    		e.printStackTrace();
    		Toast.makeText(this, "无法升级固件", Toast.LENGTH_SHORT).show();
    	}
    }

    /**
     * Posts the text as message 0, so handler appends it with a newline on the main thread; it can
     * be called from any thread.
     */
    public void AddLogLine(String v) {
        Message msg = new Message();
        msg.what = 0;
        msg.obj = v;
        handler.sendMessage(msg);
    }

    /**
     * Message 1: handler appends the text without a newline.
     */
    public void AddLogNoLine(String v) {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = v;
        handler.sendMessage(msg);
    }

    /**
     * Replaces, rather than appends to, the text of both log views, posted to the UI thread.
     */
    public void AddLog(String v) {
        final String str = v;


        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                txt_log.setText(str);
                txt_log2.setText(str);
            }
        });
    }

    /**
     * Created during field initialisation, so it binds to the Looper of the thread building the
     * activity, the main thread, and every message below is handled there. Codes 0 and 1 append to
     * txt_log and copy it to txt_log2. Code 2 refreshes progress from _fileUpgrade. Codes 97 and
     * 99 clear and set isPrinter and refresh the controls.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String data = (String) msg.obj;
            switch (msg.what) {
                case 0:
                    txt_log.setText(txt_log.getText() + data + "\n");
                    txt_log2.setText(txt_log.getText());

                    break;
                case 1:

                    txt_log.setText(txt_log.getText() + data);
                    txt_log2.setText(txt_log.getText());

                    break;
                case 2:
                    // Reads _fileUpgrade, which stays null until a non-font file has been checked.
                    pg_upgrade.setProgress(_fileUpgrade.GetProgress());
                    break;
                case 97:
                    isPrinter = false;
                    uiControl();
                    break;
                case 99:
                    isPrinter = true;
                    uiControl();
                    break;
            }
        }

    };

}
