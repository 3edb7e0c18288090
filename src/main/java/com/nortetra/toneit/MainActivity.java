/*
 * Hosts a paged screen with a page for sending text as audio tones, a page for receiving it, and a
 * log page whose navigation item is removed at startup. Sending turns the text into UTF-8,
 * compresses it, packet-encodes it and wraps it in a PayloadEncoder. A TonePlayer then plays it
 * and reports progress and completion back through the PlayerListener callbacks. Receiving runs an
 * AudioRecorder whose 16-bit PCM chunks are turned into samples and fed to a ToneDetector. Decoded
 * frames are packet-decoded and decompressed into the payload list. startRecording creates the
 * recorder and detector together, stopRecording releases them together, and callbacks post view
 * changes through runOnUiThread.
 */
package com.nortetra.toneit;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.nortetra.toneit.model.PayloadItem;
import com.nortetra.toneit.free.R;
import com.nortetra.util.ArrayUtils;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

public class MainActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, TonePlayer.PlayerListener {

    private ViewFlipper viewFlipper;
    private TonePlayer tonePlayer;
    private TextInputEditText inputText;
    private Button playButton, stopButton, modeButton;
    private CheckBox halfRateCheckBox;
    private ProgressBar progressBar;
    private ToggleButton toggleButton;

    /**
     * Holds the ToneDetector that decodes recorded audio; it is set in startRecording and nulled
     * in stopRecording.
     */
    private ToneDetector toneDetector;
    /**
     * Non-null exactly while recording; onPause reads it to decide whether onResume should restart
     * recording.
     */
    private AudioRecorder recorder;

    /**
     * resumeRecording carries the recording state across a pause; doubleRate is the send-side 2x
     * choice from the mode menu.
     */
    private boolean resumeRecording, doubleRate;
    /**
     * maxSendLength is the UTF-8 byte limit for one message and also sizes the detector; mode is 0
     * for the normal entries and 1 for the near-ultrasound entries of the mode menu.
     */
    private int maxSendLength, mode = 0;

    private PayloadAdapter payloadAdapter;
    private RecyclerView payloadRecycler;
    private LogAdapter logAdapter;
    private RecyclerView logRecycler;

    /**
     * Holds the last decode error, shown when the status icon is tapped; empty means there is
     * nothing to show, and a successful decode clears it.
     */
    private String statusMessage = "";

    private ImageView statusImage;

    private View parentLayout;

    /**
     * Maps the navigation items to ViewFlipper children 0, 1 and 2; returning false for an unknown
     * item tells the view not to select it.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new
            BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.navigation_send:
                    viewFlipper.setDisplayedChild(0);
                    break;
                case R.id.navigation_receive:
                    viewFlipper.setDisplayedChild(1);
                    break;
                case R.id.navigation_log:
                    viewFlipper.setDisplayedChild(2);
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }
    };

    /**
     * Called from the recorder's error callback; it only stops, and that callback unchecks the
     * toggle afterwards.
     */
    private void resetRecording() {
        stopRecording();
    }

    private void startRecording() {
        // The checkbox is locked while recording because the block size and the half-rate flag are
        // fixed when the detector is built; stopRecording enables it again.
        halfRateCheckBox.setEnabled(false);
        // The checked box uses 1024-sample blocks, the same size the sender uses for its 2x modes;
        // otherwise 2048.
        int N = halfRateCheckBox.isChecked() ? 1024 : 2048;
        // Integer division rounds the limit down to whole 256-byte blocks, each counted as 264.
        // For example, 1000 gives 3 blocks, so d = 792 and symbolsMax = 1584. A limit below 256
        // gives 0.
        double d = (maxSendLength / 256) * 264;
        int symbolsMax = (int) Math.round(2 * d);
        // The detector and the recorder share N, so each recorded block matches the detector's
        // block size.
        toneDetector = new ToneDetector(N, symbolsMax, halfRateCheckBox.isChecked(), new ToneDetector.DetectorListener() {
            @Override
            public void onStart() {
                // Blue marks the detector's start event; onEnd sets orange again, the colour the
                // recorder's start callback sets.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageViewCompat.setImageTintList(statusImage,
                                ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this,
                                        android.R.color.holo_blue_dark)));
                    }
                });
            }

            @Override
            public void onData(byte[] data) {
                try {
                    // The receive path reverses the send path: packet decode first, then
                    // decompress.
                    PacketCodec codec = new PacketCodec();
                    data = codec.decode(data);
                    data = CompressionUtil.decompress(data);
                    final String text = new String(data);
                    final PayloadItem item = new PayloadItem(0, text);
                    // A successful decode clears the last error, so tapping the status icon then
                    // shows nothing.
                    statusMessage = "";
                    // The list changes on the UI thread together with the insert notification and
                    // scroll, so a layout pass never sees an item that was not announced.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            payloadAdapter.addItem(item);
                            payloadAdapter.notifyItemInserted(payloadAdapter.getItemCount() - 1);
                            payloadRecycler.scrollToPosition(payloadAdapter.getItemCount() - 1);
                        }
                    });
                } catch (Exception e) {
                    // Any codec or decompression failure becomes an error row, and the exception
                    // message is kept for the status icon.
                    showDecodeError(e.getMessage());
                }
            }

            @Override
            public void onEnd() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageViewCompat.setImageTintList(statusImage,
                                ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this,
                                        android.R.color.holo_orange_dark)));
                    }
                });
            }

            @Override
            public void onError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // In this file, type 1 items carry error text and type 0 items carry
                        // decoded text.
                        PayloadItem item =
                                new PayloadItem(1,
                                        getString(R.string.error_invalid_payload));
                        payloadAdapter.addItem(item);
                        payloadAdapter.notifyItemInserted(payloadAdapter.getItemCount() - 1);
                        payloadRecycler.scrollToPosition(payloadAdapter.getItemCount() - 1);
                    }
                });
            }
        });
        recorder = new AudioRecorder(N, new AudioRecorder.RecorderListener() {
            @Override
            public void onStart() {
                // The detector is started from the recorder's start callback, so it starts only
                // once the recorder reports it is running.
                if (toneDetector != null) toneDetector.start();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageViewCompat.setImageTintList(statusImage,
                                ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this,
                                        android.R.color.holo_orange_dark)));
                    }
                });
            }

            @Override
            public void onData(byte[] data) {
                try {
                    if (toneDetector != null) {
                        // little-endian 16-bit PCM bytes to samples
                        int n = data.length / 2;
                        // n rounds down, so an odd trailing byte is ignored.
                        short[] a = new short[n];
                        for (int i = 0, k = 0; i < a.length; i++, k += 2) {
                            // The low byte is masked to 0..255 and the high byte keeps its sign.
                            // For example, bytes 0x34 and 0xFF give -256 | 52, which is -204 as a
                            // short.
                            int l = (data[k] & 0xff) | (data[k + 1] << 8);
                            a[i] = (short) l;
                        }
                        // Any exception while converting or submitting a chunk is caught, so one
                        // bad chunk does not escape the recorder callback.
                        toneDetector.submit(a);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onError() {
                // Releases the recorder and detector on the UI thread, which owns the checkbox.
                // Unchecking the toggle afterwards makes its listener call stopRecording again,
                // which finds both fields null and only resets the checkbox and the icon.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetRecording();
                        toggleButton.setChecked(false);
                        Toast.makeText(MainActivity.this, "Rec error", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        recorder.start();
    }

    private void stopRecording() {
        // Works when nothing is recording, so repeated calls from onDestroy, onPause and the
        // toggle only re-enable the checkbox and grey the icon.
        halfRateCheckBox.setEnabled(true);
        if (recorder != null) {
            recorder.stopRecording();
            // Nulling the fields makes onPause see recording as off, and makes any later onData
            // call skip the detector.
            recorder = null;
        }
        if (toneDetector != null) {
            toneDetector.requestStop();
            toneDetector = null;
        }
        // A grey status icon means not listening.
        ImageViewCompat.setImageTintList(statusImage,
                ColorStateList.valueOf(ContextCompat.getColor(this,
                        android.R.color.darker_gray)));
    }

    private void stopPlayback() {
        if (tonePlayer != null) {
            // Button and progress-bar state is restored only in onEnd, not here.
            tonePlayer.finish();
            tonePlayer = null;
        }
    }

    void requestMicPermission() {
        // Below API 23 the permission comes with the install, so no request is made and
        // hasRecordPermission already returns true.
        if (Build.VERSION.SDK_INT >= 23)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSION_REQUEST_AUDIO);
    }

    @Override
    public void onPosition(final int position, final int max) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The maximum is set on every update so the bar follows the length reported by the
                // player.
                progressBar.setMax(max);
                progressBar.setProgress(position);
            }
        });
    }

    /**
     * Only the generic error_decode text goes into the list; the detailed message is kept in
     * statusMessage and shown when the icon is tapped.
     */
    public void showDecodeError(String err) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusMessage = "Decode error : " + err;
                // This already runs on the UI thread, so the inner runOnUiThread runs its Runnable
                // at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PayloadItem item =
                                new PayloadItem(1,
                                        getString(R.string.error_decode));
                        payloadAdapter.addItem(item);
                        payloadAdapter.notifyItemInserted(payloadAdapter.getItemCount() - 1);
                        payloadRecycler.scrollToPosition(payloadAdapter.getItemCount() - 1);
                    }
                });
            }
        });
    }

    public boolean hasRecordPermission() {
        // The version check comes first, so checkSelfPermission, which was added in API 23, is
        // never called on older releases.
        return (Build.VERSION.SDK_INT < 23 ||
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onEnd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Undoes what a successful Play click set up: hides and clears the bar, enables
                // Play and disables Stop.
                progressBar.setProgress(0);
                progressBar.setVisibility(View.INVISIBLE);
                playButton.setEnabled(true);
                stopButton.setEnabled(false);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A smart banner is sized for the current screen width, so a new one is requested after a
        // configuration change; a layout with no ad view skips this.
        AdWidget adWidget = findViewById(R.id.ad);
        if (adWidget != null)
            adWidget.loadAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        Menu navigationMenu = navigation.getMenu();
        // With the log item removed, only Send and Receive remain in the bar, so the listener's
        // log case is never selected.
        navigationMenu.removeItem(R.id.navigation_log);
        navigation.setOnNavigationItemSelectedListener(navigationListener);

        // Byte limit for one message; startRecording also uses it to size the detector.
        maxSendLength = getResources().getInteger(R.integer.send_max_len);

        parentLayout = findViewById(R.id.parent_layout);

        logAdapter = new LogAdapter();

        logRecycler = findViewById(R.id.recycler_view_log);
        LinearLayoutManager logLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        logRecycler.setLayoutManager(logLayoutManager);
        logRecycler.setAdapter(logAdapter);
        logRecycler.setHasFixedSize(false);

        payloadAdapter = new PayloadAdapter();

        payloadRecycler = findViewById(R.id.recycler_view_payload);
        LinearLayoutManager payloadLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        payloadRecycler.setLayoutManager(payloadLayoutManager);
        payloadRecycler.setAdapter(payloadAdapter);
        payloadRecycler.setHasFixedSize(false);


        statusImage = findViewById(R.id.imageViewStatus);
        statusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the last decode error, if there is one.
                if (statusMessage.length() > 0)
                    Toast.makeText(MainActivity.this, statusMessage, Toast.LENGTH_LONG).show();
            }
        });
        ImageButton clearLogButton = findViewById(R.id.buttonClearLog);
        clearLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logAdapter.clear();
                // Every row is gone after a clear, so the whole list is refreshed.
                logAdapter.notifyDataSetChanged();
            }
        });

        Button clearReceived = findViewById(R.id.buttonClearReceived);
        clearReceived.setCompoundDrawablesWithIntrinsicBounds(
                AppCompatResources.getDrawable(this, R.drawable.ic_menu_delete),
                null, null, null);
        clearReceived.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payloadAdapter.clear();
                payloadAdapter.notifyDataSetChanged();
            }
        });

        // Receive-side half-rate option, read only in startRecording.
        halfRateCheckBox = findViewById(R.id.checkbox2x);
        modeButton = findViewById(R.id.buttonSelectMode);
        modeButton.setCompoundDrawablesWithIntrinsicBounds(
                AppCompatResources.getDrawable(this, R.drawable.ic_dropdown),
                null, null, null);
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu p = new PopupMenu(MainActivity.this, v);
                MenuInflater inflater = p.getMenuInflater();
                inflater.inflate(R.menu.mode, p.getMenu());
                p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each entry sets the mode and the 2x flag, which are read at the next
                        // Play click. An id outside these cases leaves both unchanged but still
                        // relabels the button.
                        switch (item.getItemId()) {
                            case R.id.menu_mode_normal:
                                mode = 0;
                                doubleRate = false;
                                break;
                            case R.id.menu_mode_normal_2x:
                                mode = 0;
                                doubleRate = true;
                                break;
                            case R.id.menu_mode_near_ultrasound:
                                mode = 1;
                                doubleRate = false;
                                break;
                            case R.id.menu_mode_near_ultrasound_2x:
                                mode = 1;
                                doubleRate = true;
                                break;
                        }
                        modeButton.setText(item.getTitle());
                        return true;
                    }
                });
                p.show();
            }
        });

        stopButton = findViewById(R.id.buttonStopPlay);
        stopButton.setCompoundDrawablesWithIntrinsicBounds(
                AppCompatResources.getDrawable(this, R.drawable.ic_menu_stop),
                null, null, null);
        // Stop stays disabled until playback has actually started.
        stopButton.setEnabled(false);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayback();
            }
        });

        if (Build.VERSION.SDK_INT >= 17) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int outputSampleRate = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
                int outputBlockSize = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
                try {
                    Method m = am.getClass().getMethod("getOutputLatency", int.class);
                    int outputLatencyMillis = (int) m.invoke(am, AudioManager.STREAM_MUSIC);
                } catch (Exception ignored) {
                }
                try {
                    Method m = am.getClass().getMethod("getInputLatency", int.class);
                    int inputLatencyMillis = (int) m.invoke(am, AudioManager.STREAM_MUSIC);
                } catch (Exception ignored) {
                }
                if (Build.VERSION.SDK_INT >= 23) {
                    boolean supportsMicUltrasound = Boolean.parseBoolean(am.getProperty(AudioManager.PROPERTY_SUPPORT_MIC_NEAR_ULTRASOUND));
                    boolean supportsSpeakerUltrasound = Boolean.parseBoolean(am.getProperty(AudioManager.PROPERTY_SUPPORT_SPEAKER_NEAR_ULTRASOUND));
                }
            }
        }

        viewFlipper = findViewById(R.id.viewFlipper);
        playButton = findViewById(R.id.buttonPlayTone);
        playButton.setCompoundDrawablesWithIntrinsicBounds(
                AppCompatResources.getDrawable(this, R.drawable.ic_menu_play),
                null, null, null);

        progressBar = findViewById(R.id.progress);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play is disabled at once so a second tap cannot start another player; every path
                // that does not start playback enables it again at the end.
                playButton.setEnabled(false);
                String s = inputText.getText().toString();
                if (s.length() > 0) {
                    // The limit counts UTF-8 bytes before compression, so a two- or three-byte
                    // character uses that many bytes of the limit.
                    byte[] buf = s.getBytes(Charset.forName("UTF-8"));
                    if (buf.length <= maxSendLength) {
                        try {
                            PacketCodec codec = new PacketCodec();
                            // Compression comes first, then packet encoding; the receive callback
                            // undoes them in the reverse order.
                            buf = CompressionUtil.compress(buf);
                            buf = codec.encode(buf);
                            ByteArrayInputStream is = new ByteArrayInputStream(buf);
                            // The encoder reads the encoded packet as a stream, together with its
                            // length, the chosen mode and the 2x flag.
                            PayloadEncoder pe = new PayloadEncoder(is, buf.length, mode, doubleRate);
                            // 1024 samples for the 2x modes and 2048 otherwise, the same choice
                            // the receiver makes from the half-rate box.
                            int n = doubleRate ? 1024 : 2048;
                            tonePlayer = new TonePlayer(n, pe, MainActivity.this);
                            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            if (am != null) {
                                int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                                // Only a muted music stream is raised, to 4/15 of its maximum by
                                // integer division. For example, a maximum of 15 gives 4 and a
                                // maximum of 25 gives 100/15 = 6; a non-zero volume is left as it
                                // is.
                                if (volume == 0)
                                    am.setStreamVolume(AudioManager.STREAM_MUSIC,
                                            Math.round(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 4 / 15), 0);
                            }
                            tonePlayer.start();
                            stopButton.setEnabled(true);
                            progressBar.setVisibility(View.VISIBLE);
                            // Returning here skips the button reset at the end of the method,
                            // which is meant for the paths that do not play.
                            return;
                        } catch (Exception e) {
                            // An encoding or player error is only logged, and then control falls
                            // through to enable Play again.
                            Log.e("MainActivity", String.valueOf(e.getMessage()));
                        }
                    } else {
                        // Text that is too long is refused before any compression or encoding.
                        Toast.makeText(MainActivity.this, "Data too long", Toast.LENGTH_SHORT).show();
                    }
                }
                // Reached for empty text, text that is too long, or an exception.
                playButton.setEnabled(true);
                stopButton.setEnabled(false);
            }
        });
        inputText = findViewById(R.id.editTextSend);
        toggleButton = findViewById(R.id.toggleButton);
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // When permission is missing, the request is made instead, and
                    // onRequestPermissionsResult starts recording once it is granted.
                    if (hasRecordPermission())
                        startRecording();
                    else requestMicPermission();
                } else stopRecording();
            }
        });
        AdWidget.initAds(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops both the player and the recorder so neither outlives the activity.
        stopPlayback();
        stopRecording();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_about:
                SpannableString s = new SpannableString(getString(R.string.app_description));
                // Web addresses in the description become links.
                Linkify.addLinks(s, Linkify.WEB_URLS);

                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle(String.format("%s v%s",
                        "ToneIt!",
                        "1.3"));

                dialog.setMessage(s);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
                ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Request code matched in onRequestPermissionsResult to recognise the microphone request.
     */
    private static final int PERMISSION_REQUEST_AUDIO = 1;

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Notes whether recording was active so onResume can restart it; playback is stopped
            // and never resumed.
            resumeRecording = recorder != null;
            if (resumeRecording)
                stopRecording();
        } catch (Exception ignored) {
        }
        try {
            if (tonePlayer != null)
                stopPlayback();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_AUDIO) {
            // All-zero results mean every requested permission was granted; an empty array, as
            // after a cancelled request, counts as denied.
            if (ArrayUtils.isAllZero(grantResults)) {
                startRecording();
            } else {
                Snackbar.make(parentLayout, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
            }
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts only if recording was active at the last pause; the permission is not checked
        // again here.
        if (resumeRecording)
            startRecording();
    }
}
