/*
 * Serial-port test console. onCreate builds the UI and opens a SerialPortUtils port. The port's
 * listener keeps the latest received chunk for display and appends every received byte to a 1 MiB
 * capture buffer. Received chunks appear in the list as hex or as text, depending on the radio
 * group. The send button parses the edit box as hex and writes the bytes to the port. The stop
 * button dumps the capture into the list in 30-byte rows and saves it to test.bin, and onDestroy
 * closes the port.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.jalvovel.quickcheckcicada.handset.utils.SerialPortUtils;
import com.zikang.quickcheckcicada.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener{
    private final String TAG = "demo";
    ListView mListView;
    private ArrayList<String> mListData;
    private ArrayAdapter mAdapter;
    Button mClearButton;
    Button mSendButton;
    Button mStartButton;
    Button mStopButton;

    Button mNextButton;

    SerialPortUtils serialPortUtils;
    /**
     * Copy of the most recent received chunk. The data listener writes it and the UI runnable
     * reads it to show it.
     */
    byte[] mBuffer;
    int mReceivedDataSize;
    RadioGroup mRadioGroup;
    EditText mSendTextView;
    /**
     * Only changes how received data is displayed; the send button always parses its input as hex.
     */
    Boolean mIsSendTxt = false;

    Handler handler = new Handler();

    /**
     * Capture of all bytes received since the last successful save, filled up to
     * testDataBufferSize. onCreate allocates it at 1 MiB.
     */
    byte[] testDataBuffer ;
    int testDataBufferSize = 0;

    /**
     * Renders the first dataSize bytes as two-digit lowercase hex, each followed by a space.
     * Negative bytes are masked to 0–255 first, so byte -1 becomes "ff " and 10 becomes "0a ".
     */
    private String byteArrToHexStr(byte[] data,int dataSize)
    {
        StringBuffer stringBuffer = new StringBuffer(dataSize * 2);
        for (int i = 0; i < dataSize; i++)
        {
            int v = data[i];
            if (v < 0)
            {
                v = v & 0xFF;
            }
            if (v < 16)
            {
                stringBuffer.append("0");
            }
            stringBuffer.append(Integer.toString(v, 16));
            stringBuffer.append(" ");
        }
        return stringBuffer.toString();
    }

    /**
     * Maps an uppercase hex digit to 0–15 by its index in the digit table. Any other character
     * gives indexOf's -1, which is cast to byte -1.
     */
    private byte toByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Decodes pairs of hex digits into bytes, high nibble first. With an odd length the last digit
     * is dropped, so "A1B" yields the single byte 0xA1; spaces must be removed beforehand.
     */
    public byte[] hexStringToByte(String hex) {
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        char[] chars = hex.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            result[i] =(byte) (toByte(chars[pos]) << 4 | toByte(chars[pos + 1]));
        }
        return result;
    }

    /**
     * Keeps mIsSendTxt in step with the chosen radio button; any other id leaves it unchanged.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        switch(checkedId)
        {
            case R.id.radioButton_Hex:
            {
                mIsSendTxt = false;
            }break;

            case R.id.radioButton_txt: {
                mIsSendTxt = true;
            }break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        testDataBuffer  = new byte[1024 * 1024];


        mListView = findViewById(R.id.list_View);

        mListData = new ArrayList<String>();
        mAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, mListData);
        mListView.setAdapter(mAdapter);

        mClearButton = findViewById(R.id.clear_button);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListData.clear();
                mAdapter.notifyDataSetChanged();
            }
        });

        mSendButton = findViewById(R.id.send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tmpStr = mSendTextView.getText().toString();
                // Spaces are stripped so that input like "AA 01" decodes as the pairs AA and 01.
                tmpStr = tmpStr.replace(" ","");

                byte[] buffer = hexStringToByte(tmpStr);

                serialPortUtils.sendData(buffer);
            }
        });

        mStartButton = findViewById(R.id.start_button);
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start writes an empty payload to the port.
                byte[] b = { };
                serialPortUtils.sendData( b );
            }
        });

        mStopButton = findViewById(R.id.stop_button);
        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                byte[] b = { };
                serialPortUtils.sendData( b );

                byte [] buffer = new byte [30];

                // Splits the capture into rows of 30 bytes, plus one shorter row for the
                // remainder. For example, 65 captured bytes give two full rows and one row of 5.
                for(int i = 0; i < testDataBufferSize/30;i++)
                {
                    System.arraycopy(testDataBuffer, i * 30 , buffer, 0, 30);
                    mListData.add(byteArrToHexStr(buffer, 30));
                }
                if(testDataBufferSize%30 > 0 )
                {
                    System.arraycopy(testDataBuffer, testDataBufferSize/30 * 30 , buffer, 0, (testDataBufferSize%30));
                    mListData.add(byteArrToHexStr(buffer, (testDataBufferSize%30)));
                }

                mAdapter.notifyDataSetChanged();

                String filePath = Environment.getExternalStorageDirectory() + "/test.bin";

                // The capture size is reset only after a successful write, so a failed save keeps
                // the data for another attempt.
                if (writeFileData(filePath, testDataBuffer, testDataBufferSize)) {
                    testDataBufferSize = 0;
                }
            }
        });

        mNextButton = findViewById(R.id.next_button);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.startActivity(new Intent(MainActivity.this, WelcomeActivity.class));
            }
        });

        mRadioGroup = findViewById(R.id.radioGroup);
        mRadioGroup.setOnCheckedChangeListener(this);

        mSendTextView = findViewById(R.id.send_edit);
        mSendTextView.addTextChangedListener(new CustomTextWatcher(mSendTextView));

        mSendTextView.setInputType( InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mSendTextView.setGravity(Gravity.TOP);
        mSendTextView.setSingleLine(false);
        mSendTextView.setHorizontallyScrolling(false);

        serialPortUtils = new SerialPortUtils();
        serialPortUtils.setDataListener(new SerialPortUtils.DataListener() {
            // Posted through handler so the list and adapter change on the main thread that
            // created the handler. It reads mBuffer when it runs, so it shows whichever chunk is
            // latest at that moment. Text mode decodes with the platform default charset.
            Runnable updateRunnable = new Runnable() {
                @Override
                public void run() {
                    if(mIsSendTxt)
                    {
                        mListData.add(new String(mBuffer));
                    }else{
                        mListData.add(byteArrToHexStr(mBuffer, mReceivedDataSize));
                    }
                    mAdapter.notifyDataSetChanged();
                }
            };

            @Override
            public void onDataReceive(byte[] buffer, int size) {
                mBuffer = Arrays.copyOf(buffer, size);
                mReceivedDataSize = size;

                // Copies no more than the room left in the capture. With 1,048,570 bytes stored
                // and a 20-byte chunk, only 6 bytes are kept, and later chunks are dropped until a
                // save resets the size.
                int copySize = Math.min(Math.min(size, buffer.length), testDataBuffer.length - testDataBufferSize);
                if (copySize > 0) {
                    System.arraycopy(buffer,0,testDataBuffer,testDataBufferSize,copySize);
                    testDataBufferSize += copySize;
                }
                handler.post(updateRunnable);
            }
        });
        serialPortUtils.openPort();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        serialPortUtils.closePort();
    }

    /**
     * Writes the first size bytes of message to fileName, replacing any existing file.
     * Try-with-resources closes the stream, and any exception is printed and reported as false.
     */
    public boolean writeFileData(String fileName,byte[] message,int size){
        try{
            File file = new File(fileName);
            try (FileOutputStream fout = new FileOutputStream(file)) {
                fout.write(message,0,size);
            }
            return true;
        }
        catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
}
