/*
 * Builds a debug settings screen that reads device, audio, trace, codec and test-connection
 * settings from shared singletons and writes the user's changes back. onCreateView inflates the
 * layout, and each Create* helper binds one group of widgets. Most helpers load the stored value
 * first and attach listeners afterwards, so restoring the state does not write it back.
 * Test-connection fields and the enforced codec follow a separate cycle: onResume fills them
 * through loadCurrentStates and onPause stores them through saveCurrentStates. Nearly every access
 * to the engine singletons is wrapped in CLock.getInstance().myLock() and myUnlock(), and most
 * handlers release the lock in a finally block.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CGarleLin;
import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.Connections;
import GarleLin.Media.Media;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import solredor.MobileVoip.R;
import solredor.MobileVoip.controls.CommunicationControl;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.EventListType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.media.DeviceDefault;
import solredor.MobileVoip.media.DeviceSpecific;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;

/**
 * Lives in the Settings tab as the DebugSettings body. The host activity must implement
 * BaseFragment.OnDisplayDetailFragmentListener; onAttach enforces this, and the overview and
 * event-list buttons depend on it.
 */
public class DebugSettingsDetailFragment extends BaseDetailFragment {
    /**
     * Each listener writes its mode to DeviceSpecific only when its button becomes checked. The
     * unchecked event from the previously selected button therefore writes nothing.
     */
    private RadioButton RadioButton_EchoCancellerOff, RadioButton_EchoCancellerVccb, RadioButton_EchoCancellerAndroidNative;

    /**
     * Filled once per view creation in CreateCodec. The spinner adapter serves it directly by
     * position, and loadCurrentStates scans it to find the enforced codec.
     */
    private ArrayList lsSupportedCodecs; // List of Media.TCodec
    private RadioButton RadioButton_JavaAudioMethode, RadioButton_SLESAudioMethode, RadioButton_UnknownAudioMethode;

    /**
     * check() on these groups restores the stored selection, while each child button carries its
     * own write-back listener.
     */
    private RadioGroup RadioGroup_AudioMethode, RadioGroup_EchoCanceller;

    private TextView tvResolution, tvScaleFactor, tvPixelsPerInch;

    /**
     * When checkbox_Codec is checked at pause time, the spinner's current item becomes the
     * enforced codec; otherwise enforcement is reset.
     */
    private CheckBox checkbox_RecordMicrophone, checkbox_Codec, checkbox_LogCatTrace, checkbox_FileTrace, checkbox_NetworkTrace;

    /**
     * checkbox_use_settings gates every per-field checkbox, each per-field checkbox gates its own
     * input, and checkbox_ssl_vtp gates checkbox_ssl and checkbox_vtp together.
     */
    private CheckBox checkbox_use_settings, checkbox_address, checkbox_port, checkbox_address_sp, checkbox_gateway, checkbox_vtp_proxy, checkbox_ssl, checkbox_vtp, checkbox_ssl_vtp;

    private EditText inputAddress, inputPort, inputAddressSP, inputGateway, inputVTPProxy, inputSetTime, inputUdpDisruptionDelay, inputUdpDisruptionDuration, inputNetworkTracesAdress, inputNetworkTracesPort;

    private Spinner spinner_Codec;

    private Button buttonTestAudio, buttonTimerStart, buttonJavaCrash;
    /**
     * Holds the single pending disconnect countdown. Starting a new one cancels the previous one
     * before replacing it.
     */
    private CountDownTimer mTimer;

    /**
     * Static, so the layout id can be read without an instance; onCreateView inflates it.
     */
    public static int getLayoutIds() {
        return R.layout.detail_fragment_debugsettings;
    }

    /**
     * Mandatory Constructor
     */
    public DebugSettingsDetailFragment() {
        super();

        m_eTabFragmentType = TabFragmentType.Settings;
        m_eBodyFragmentType = BodyFragmentType.DebugSettings;

        // Shown in the action bar on every onResume.
        mTitle = "Debug Settings";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("VIEW", "Creating DebugSettings Fragment");

        // Open Main Content
        View view = inflater.inflate(getLayoutIds(), container, false);

        // Every helper looks up its widgets in this freshly inflated view. onResume's
        // loadCurrentStates later relies on the fields they set, including lsSupportedCodecs from
        // CreateCodec.
        CreateScreeninfo(view);
        CreateSelectEchoCanceller(view);
        CreateSelectAudioMethod(view);

        CreateCodec(view);
        CreateMicrophoneRecord(view);
        CreateTraceMethod(view);
        CreateCustomSettings(view);
        CreateUDPDisruption(view);
        CreateTimerForDisconnect(view);
        CreateShowOverview(view);
        CreateShowEventList(view);
        CreateTestAudioFunction(view);
        CreateCrashApp(view);
        return view;
    }

    /**
     * Show resolution, scale factor and dpi of the screen
     */
    private void CreateScreeninfo(View view) {
        tvResolution = (TextView) view.findViewById(R.id.Resolution);
        tvScaleFactor = (TextView) view.findViewById(R.id.ScaleFactor);
        tvPixelsPerInch = (TextView) view.findViewById(R.id.PixelsPerInch);
        DisplayMetrics metrics = new DisplayMetrics();

        // The metrics come from the host activity's default display, so getBaseActivity() must
        // already be available when the view is created.
        getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (tvResolution != null) {
            // Computes the diagonal in inches with Pythagoras over physical width and height; int
            // pixels divided by float dpi gives float division. Example: 1080 x 1920 px at 440 dpi
            // gives 2.45 and 4.36 inches, squares 6.02 + 19.04, square root about 5.01, printed
            // "5.0 inch". String.format uses the default locale, so the decimal separator may be a
            // comma.
            double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
            double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
            double screenInches = Math.sqrt(x + y);

            String sResolution = getBaseResources().getString(R.string.debug_resolution) + " "
                    + Integer.toString(metrics.widthPixels) + " x " + Integer.toString(metrics.heightPixels) + " (" + String.format("%.1f", screenInches) + " inch)";
            tvResolution.setText(sResolution);
        }

        if (tvScaleFactor != null) {
            String sDensity = "";
            // Buckets use inclusive upper bounds. Density 1.5 is HDPI, 2.625 falls past 2.0 into
            // XXHDPI, and anything above 4.0 is UNKNOWN.
            if (metrics.density <= 0.75) {
                sDensity = "LDPI";
            } else if (metrics.density <= 1.0) {
                sDensity = "MDPI";
            } else if (metrics.density <= 1.5) {
                sDensity = "HDPI";
            } else if (metrics.density <= 2.0) {
                sDensity = "XHDPI";
            } else if (metrics.density <= 3.0) {
                sDensity = "XXHDPI";
            } else if (metrics.density <= 4.0) {
                sDensity = "XXXHDPI";
            } else if (metrics.density > 4.0) {
                sDensity = "UNKNOWN";
            }
            tvScaleFactor.setText(getBaseResources().getString(R.string.debug_scalefactor) + " " + Float.toString(metrics.density) + " (" + sDensity + ")");
        }

        if (tvPixelsPerInch != null) {
            // Converts pixels to dp by dividing by density; 1080 px at density 2.625 gives about
            // 411.4 dp. The log and label show these floats unrounded, next to
            // smallestScreenWidthDp from the resource configuration.
            float widthdp = (metrics.widthPixels / metrics.density);
            float heightdp = (metrics.heightPixels / metrics.density);
            Log.w("METRICS", "Width: dp" + widthdp + " Height: " + heightdp + "dp");

            int swdpi = getResources().getConfiguration().smallestScreenWidthDp;
            tvPixelsPerInch.setText(getBaseResources().getString(R.string.debug_dpi) + " " + Integer.toString(metrics.densityDpi) + " ( sw" + swdpi + "dp -> " + widthdp + " x " + heightdp + " )");
        }

    }

    /**
     * Create all functionality around select of preferred echo canceller
     */
    private void CreateSelectEchoCanceller(View view) {
        RadioGroup_EchoCanceller = (RadioGroup) view.findViewById(R.id.RadioGroup_EchoCanceller);
        // Selects the stored mode before any listener exists, so these check() calls do not write
        // the same mode back. An unrecognised mode leaves no button selected.
        switch (DeviceSpecific.Instance().getEchoCancellerMode()) {
            case DeviceDefault.ECHO_CANCELLER_OFF:
                RadioGroup_EchoCanceller.check(R.id.RadioButton_EC_Off);
                break;

            case DeviceDefault.ECHO_CANCELLER_VCCB:
                RadioGroup_EchoCanceller.check(R.id.RadioButton_EC_VCCB);
                break;

            case DeviceDefault.ECHO_CANCELLER_ANDROID:
                RadioGroup_EchoCanceller.check(R.id.RadioButton_EC_Native);
                break;

            default:
                break;
        }

        // Switching buttons makes the old button fire with false, which is ignored, and the new
        // one fire with true. So exactly one write happens per switch.
        RadioButton_EchoCancellerOff = (RadioButton) view.findViewById(R.id.RadioButton_EC_Off);
        RadioButton_EchoCancellerOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    DeviceSpecific.Instance().setEchoCancellerMode(DeviceDefault.ECHO_CANCELLER_OFF);
                }
            }
        });

        RadioButton_EchoCancellerVccb = (RadioButton) view.findViewById(R.id.RadioButton_EC_VCCB);
        RadioButton_EchoCancellerVccb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    DeviceSpecific.Instance().setEchoCancellerMode(DeviceDefault.ECHO_CANCELLER_VCCB);
                }
            }
        });

        RadioButton_EchoCancellerAndroidNative = (RadioButton) view.findViewById(R.id.RadioButton_EC_Native);
        // Below API level 11 the native option is disabled and gets no listener. The group can
        // still show it checked if the stored mode is ECHO_CANCELLER_ANDROID.
        if (Build.VERSION.SDK_INT >= 11) {
            RadioButton_EchoCancellerAndroidNative.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        DeviceSpecific.Instance().setEchoCancellerMode(DeviceDefault.ECHO_CANCELLER_ANDROID);
                    }
                }
            });

        } else {
            RadioButton_EchoCancellerAndroidNative.setEnabled(false);
        }
    }

    /**
     * Create all functionality around select of preferred Audio Method
     */
    private void CreateSelectAudioMethod(View view) {
        // Read once per view creation. The three separate ifs select at most one button, and a
        // value matching none of them leaves the group unselected. Listeners are attached after
        // the checks, so restoring the selection writes nothing back.
        final int LAST_AUDIO_METHOD = DeviceSpecific.Instance().getPreferredAudioMethod();

        RadioGroup_AudioMethode = (RadioGroup) view.findViewById(R.id.RadioGroup_AudioMethode);
        if (LAST_AUDIO_METHOD == DeviceDefault.AUDIO_METHOD_UNKNOWN) {
            RadioGroup_AudioMethode.check(R.id.RadioButton_UnknownAudioMethode);
        }

        if (LAST_AUDIO_METHOD == DeviceDefault.AUDIO_METHOD_OPENSLES) {
            RadioGroup_AudioMethode.check(R.id.RadioButton_SLESAudioMethode);
        }

        if (LAST_AUDIO_METHOD == DeviceDefault.AUDIO_METHOD_JAVA) {
            RadioGroup_AudioMethode.check(R.id.RadioButton_JavaAudioMethode);
        }

        RadioButton_UnknownAudioMethode = (RadioButton) view.findViewById(R.id.RadioButton_UnknownAudioMethode);
        RadioButton_UnknownAudioMethode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    DeviceSpecific.Instance().setPreferredAudioMethod(DeviceDefault.AUDIO_METHOD_UNKNOWN);
                }
            }
        });

        RadioButton_SLESAudioMethode = (RadioButton) view.findViewById(R.id.RadioButton_SLESAudioMethode);
        RadioButton_SLESAudioMethode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    DeviceSpecific.Instance().setPreferredAudioMethod(DeviceDefault.AUDIO_METHOD_OPENSLES);
                }
            }
        });

        RadioButton_JavaAudioMethode = (RadioButton) view.findViewById(R.id.RadioButton_JavaAudioMethode);
        RadioButton_JavaAudioMethode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    DeviceSpecific.Instance().setPreferredAudioMethod(DeviceDefault.AUDIO_METHOD_JAVA);
                }
            }
        });
    }

    private void CreateCodec(View view) {
        // Get all supported codecs
        CLock.getInstance().myLock();
        // The lock is held only while the list is fetched from Media; everything below works on
        // the fetched list.
        try {
            lsSupportedCodecs = Media.getInstance().GetSupportedCodecs();
        } finally {
            CLock.getInstance().myUnlock();
        }

        checkbox_Codec = (CheckBox) view.findViewById(R.id.Codec_checkbox);

        spinner_Codec = (Spinner) view.findViewById(R.id.Codec_spinner);
        if (spinner_Codec != null) {
            // Tints the spinner background with the ContentImage colour; SRC_ATOP keeps the
            // drawable's own shape.
            spinner_Codec.getBackground().setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_ATOP);

            // This anonymous adapter reads lsSupportedCodecs directly on every call. Observer
            // registration is ignored, so the adapter never reports data changes; the list is only
            // replaced when the view is created again.
            spinner_Codec.setAdapter(new SpinnerAdapter() {
                @Override
                public void registerDataSetObserver(DataSetObserver arg0) {
                }

                @Override
                public void unregisterDataSetObserver(DataSetObserver arg0) {
                }


                @Override
                public boolean isEmpty() {
                    // isEmpty, getCount and getItem delegate straight to the list. An empty codec
                    // list therefore gives an empty spinner, whose getSelectedItem returns null.
                    return lsSupportedCodecs.isEmpty();
                }

                @Override
                public boolean hasStableIds() {
                    return false;
                }

                @Override
                public int getViewTypeCount() {
                    return 1;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Reuses convertView when one is given; it is always a TextView because only
                    // TextViews are produced here. The TCodec is stored as the tag, so each row
                    // view carries its item.
                    TextView lChoice = (TextView) convertView;
                    if (lChoice == null)
                        lChoice = new TextView(getActivity());
                    Media.TCodec item = (Media.TCodec) lsSupportedCodecs.get(position);
                    lChoice.setText(item.getDescription());
                    lChoice.setTag(item);
                    return lChoice;
                }

                @Override
                public int getItemViewType(int position) {
                    return 0;
                }

                @Override
                public long getItemId(int position) {
                    // Ids come from each codec's hashCode, and hasStableIds returns false, so the
                    // ids carry no promise of staying the same across data changes.
                    return lsSupportedCodecs.get(position).hashCode();
                }

                @Override
                public Object getItem(int position) {
                    return lsSupportedCodecs.get(position);
                }

                @Override
                public int getCount() {
                    return lsSupportedCodecs.size();
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    // The drop-down list uses the same plain TextView rows as the collapsed
                    // spinner.
                    return getView(position, convertView, parent);
                }
            });
        }
    }

    public void CreateMicrophoneRecord(View view) {
        // Microphone Record Settings
        checkbox_RecordMicrophone = (CheckBox) view.findViewById(R.id.RecordMic_checkbox);

        // Defaults to false when the EnableMicRecording key is absent. The box is set before its
        // listener is attached, so this initial state is not written back.
        checkbox_RecordMicrophone.setChecked(getApp().mConfigurationControl.GetGeneralSetting("EnableMicRecording", false));
        checkbox_RecordMicrophone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CLock.getInstance().myLock();
                Debug.EnterFunction();
                try {

                    // Only the setting is stored here; unlike the trace toggles, no other
                    // component is told about the change.
                    getApp().mConfigurationControl.SetGeneralSetting("EnableMicRecording", isChecked);

                } finally {
                    Debug.ExitFunction();
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }

    private void CreateTraceMethod(View view) {
        checkbox_LogCatTrace = (CheckBox) view.findViewById(R.id.checkbox_logcattrace);
        checkbox_FileTrace = (CheckBox) view.findViewById(R.id.checkbox_filetrace);
        checkbox_NetworkTrace = (CheckBox) view.findViewById(R.id.checkbox_networktrace);
        inputNetworkTracesAdress = (EditText) view.findViewById(R.id.edittext_networktraces_adress);
        inputNetworkTracesPort = (EditText) view.findViewById(R.id.edittext_networktraces_port);

        // The fields and the checkbox are restored before their listeners are attached, so these
        // setText and setChecked calls neither store anything nor call ToggleNetworkTrace. The
        // defaults are an empty IP, port 7600 and traces disabled.
        inputNetworkTracesAdress.setText(getApp().mConfigurationControl.GetGeneralSetting("NetworkTraces_IP", ""));
        inputNetworkTracesPort.setText(Integer.toString(getApp().mConfigurationControl.GetGeneralSetting("NetworkTraces_port", 7600)));

        checkbox_NetworkTrace.setChecked(getApp().mConfigurationControl.GetGeneralSetting("NetworkTraces_enabled", false));
        checkbox_NetworkTrace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CLock.getInstance().myLock();
                Debug.EnterFunction();
                try {
                    // Enabling needs a non-empty IP, a non-empty port and a parseable port. The IP
                    // and port are stored, then the enabled flag, and then ToggleNetworkTrace
                    // applies the stored state. Any failed check shows a toast and unchecks the
                    // box.
                    if (isChecked) {
                        if (inputNetworkTracesAdress.getText().toString().isEmpty()) {
                            getApp().mUserControl.PopupToast("Before enabling network traces fill in the IP-adress field", Toast.LENGTH_SHORT, Gravity.CENTER);
                            // The box is checked at this point, so setChecked(false) changes its
                            // state. CompoundButton then calls this listener again with isChecked
                            // false, which runs the else branch: it stores the disabled flag and
                            // calls ToggleNetworkTrace. The return then leaves through the finally
                            // block.
                            checkbox_NetworkTrace.setChecked(false);
                            return;
                        }
                        if (inputNetworkTracesPort.getText().toString().isEmpty()) {
                            getApp().mUserControl.PopupToast("Before enabling network traces fill in the port field", Toast.LENGTH_SHORT, Gravity.CENTER);
                            checkbox_NetworkTrace.setChecked(false);
                            return;
                        }
                        // The IP is stored before the port is parsed, so an invalid port still
                        // leaves the new IP saved.
                        getApp().mConfigurationControl.SetGeneralSetting("NetworkTraces_IP", inputNetworkTracesAdress.getText().toString());
                        // Port text that is non-empty but not a decimal integer shows a toast and
                        // unchecks the box, like an empty field.
                        int port;
                        try {
                            port = Integer.parseInt(inputNetworkTracesPort.getText().toString());
                        } catch (NumberFormatException e) {
                            getApp().mUserControl.PopupToast("Before enabling network traces fill in a valid port", Toast.LENGTH_SHORT, Gravity.CENTER);
                            checkbox_NetworkTrace.setChecked(false);
                            return;
                        }
                        getApp().mConfigurationControl.SetGeneralSetting("NetworkTraces_port", port);
                        getApp().mConfigurationControl.SetGeneralSetting("NetworkTraces_enabled", true);
                        Trace.getInstance().ToggleNetworkTrace();
                    } else {
                        // The box is already unchecked here, so this setChecked call does not fire
                        // the listener again.
                        checkbox_NetworkTrace.setChecked(false);
                        getApp().mConfigurationControl.SetGeneralSetting("NetworkTraces_enabled", false);
                        Trace.getInstance().ToggleNetworkTrace();
                    }
                } finally {
                    Debug.ExitFunction();
                    CLock.getInstance().myUnlock();
                }
            }
        });
        // LogCat tracing defaults to enabled when the key is absent. Each toggle stores the flag
        // and then asks Trace to apply it.
        checkbox_LogCatTrace.setChecked(getApp().mConfigurationControl.GetGeneralSetting("LogCatTraces_enabled", true));
        checkbox_LogCatTrace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CLock.getInstance().myLock();
                Debug.EnterFunction();
                try {

                    getApp().mConfigurationControl.SetGeneralSetting("LogCatTraces_enabled", isChecked);
                    Trace.getInstance().ToggleLogCatTrace();
                } finally {
                    Debug.ExitFunction();
                    CLock.getInstance().myUnlock();
                }
            }
        });

        // File tracing defaults to disabled; it is stored and applied the same way as the LogCat
        // flag.
        checkbox_FileTrace.setChecked(getApp().mConfigurationControl.GetGeneralSetting("FileTraces_enabled", false));
        checkbox_FileTrace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CLock.getInstance().myLock();
                Debug.EnterFunction();
                try {

                    getApp().mConfigurationControl.SetGeneralSetting("FileTraces_enabled", isChecked);
                    Trace.getInstance().ToggleFileTrace();
                } finally {
                    Debug.ExitFunction();
                    CLock.getInstance().myUnlock();
                }
            }
        });
        // Runs after every edit. It stores the address exactly as typed, including partial or
        // empty text, and calls ToggleNetworkTrace each time. The network checkbox is not
        // consulted.
        inputNetworkTracesAdress.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                CLock.getInstance().myLock();
                Debug.EnterFunction();
                try {

                    getApp().mConfigurationControl.SetGeneralSetting("NetworkTraces_IP", inputNetworkTracesAdress.getText().toString());
                    Trace.getInstance().ToggleNetworkTrace();
                } finally {
                    Debug.ExitFunction();
                    CLock.getInstance().myUnlock();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        inputNetworkTracesPort.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                CLock.getInstance().myLock();
                Debug.EnterFunction();
                try {

                    int value;
                    try {
                        // Text that does not parse, such as an empty field or "76a", returns
                        // without storing, and finally still runs ExitFunction and the unlock.
                        // While "7600" is being typed, the partial "76" is stored as port 76 until
                        // the next keystroke replaces it.
                        value = Integer.parseInt(inputNetworkTracesPort.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    getApp().mConfigurationControl.SetGeneralSetting("NetworkTraces_port", value);
                    Trace.getInstance().ToggleNetworkTrace();
                } finally {
                    Debug.ExitFunction();
                    CLock.getInstance().myUnlock();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
    }

    private void CreateCustomSettings(View view) {
        inputAddress = (EditText) view.findViewById(R.id.Input_Address);
        inputPort = (EditText) view.findViewById(R.id.Input_Port);
        inputAddressSP = (EditText) view.findViewById(R.id.Input_Address_SP);
        inputGateway = (EditText) view.findViewById(R.id.Input_Gateway);
        inputVTPProxy = (EditText) view.findViewById(R.id.Input_VTP_Proxy);
        checkbox_ssl = (CheckBox) view.findViewById(R.id.SSL_checkbox);
        checkbox_vtp = (CheckBox) view.findViewById(R.id.VTP_checkbox);

        checkbox_use_settings = (CheckBox) view.findViewById(R.id.use_custom_settings_checkbox);
        // This listener reads checkbox_address and the other gating checkboxes, which are only
        // assigned further down, so it must not fire before this method finishes. Unchecking
        // disables every widget in the group. Checking enables the per-field boxes, and enables
        // each input only when its own box is checked.
        checkbox_use_settings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    inputAddress.setEnabled(false);
                    inputPort.setEnabled(false);
                    inputAddressSP.setEnabled(false);
                    inputGateway.setEnabled(false);
                    inputVTPProxy.setEnabled(false);
                    checkbox_address.setEnabled(false);
                    checkbox_port.setEnabled(false);
                    checkbox_address_sp.setEnabled(false);
                    checkbox_gateway.setEnabled(false);
                    checkbox_vtp_proxy.setEnabled(false);
                    checkbox_ssl_vtp.setEnabled(false);
                    checkbox_ssl.setEnabled(false);
                    checkbox_vtp.setEnabled(false);
                } else {
                    checkbox_address.setEnabled(true);
                    checkbox_port.setEnabled(true);
                    checkbox_address_sp.setEnabled(true);
                    checkbox_gateway.setEnabled(true);
                    checkbox_vtp_proxy.setEnabled(true);
                    checkbox_ssl_vtp.setEnabled(true);
                    inputAddress.setEnabled(checkbox_address.isChecked());
                    inputPort.setEnabled(checkbox_port.isChecked());
                    inputAddressSP.setEnabled(checkbox_address_sp.isChecked());
                    inputGateway.setEnabled(checkbox_gateway.isChecked());
                    inputVTPProxy.setEnabled(checkbox_vtp_proxy.isChecked());
                    checkbox_ssl.setEnabled(checkbox_ssl_vtp.isChecked());
                    checkbox_vtp.setEnabled(checkbox_ssl_vtp.isChecked());
                }
            }
        });

        checkbox_address = (CheckBox) view.findViewById(R.id.Input_Address_checkbox);
        // Toggles only its own input and ignores checkbox_use_settings. When loadCurrentStates
        // sets these boxes programmatically, its final block reapplies the master gating
        // afterwards.
        checkbox_address.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    inputAddress.setEnabled(false);
                } else {
                    inputAddress.setEnabled(true);
                }
            }
        });

        checkbox_port = (CheckBox) view.findViewById(R.id.Input_Port_checkbox);
        checkbox_port.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    inputPort.setEnabled(false);
                } else {
                    inputPort.setEnabled(true);
                }
            }
        });

        checkbox_address_sp = (CheckBox) view.findViewById(R.id.Input_Address_SP_checkbox);
        checkbox_address_sp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    inputAddressSP.setEnabled(false);
                } else {
                    inputAddressSP.setEnabled(true);
                }
            }
        });

        checkbox_gateway = (CheckBox) view.findViewById(R.id.Input_Gateway_checkbox);
        checkbox_gateway.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    inputGateway.setEnabled(false);
                } else {
                    inputGateway.setEnabled(true);
                }
            }
        });

        checkbox_vtp_proxy = (CheckBox) view.findViewById(R.id.Input_VTP_Proxy_checkbox);
        checkbox_vtp_proxy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    inputVTPProxy.setEnabled(false);
                } else {
                    inputVTPProxy.setEnabled(true);
                }
            }
        });

        // Enables or disables the SSL and VTP boxes together. Their checked values are kept while
        // disabled and are still saved by saveCurrentStates.
        checkbox_ssl_vtp = (CheckBox) view.findViewById(R.id.Input_SSL_VTP_checkbox);
        checkbox_ssl_vtp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    checkbox_ssl.setEnabled(false);
                    checkbox_vtp.setEnabled(false);
                } else {
                    checkbox_ssl.setEnabled(true);
                    checkbox_vtp.setEnabled(true);
                }
            }
        });

        // Applies the same gating as the master listener to the state the layout starts with.
        // loadCurrentStates later replaces the checked values and applies the gating again.
        if (checkbox_use_settings.isChecked()) {
            checkbox_address.setEnabled(true);
            checkbox_port.setEnabled(true);
            checkbox_address_sp.setEnabled(true);
            checkbox_gateway.setEnabled(true);
            checkbox_vtp_proxy.setEnabled(true);
            checkbox_ssl_vtp.setEnabled(true);
            inputAddress.setEnabled(checkbox_address.isChecked());
            inputPort.setEnabled(checkbox_port.isChecked());
            inputAddressSP.setEnabled(checkbox_address_sp.isChecked());
            inputGateway.setEnabled(checkbox_gateway.isChecked());
            inputVTPProxy.setEnabled(checkbox_vtp_proxy.isChecked());
            checkbox_ssl.setEnabled(checkbox_ssl_vtp.isChecked());
            checkbox_vtp.setEnabled(checkbox_ssl_vtp.isChecked());
        } else {
            inputAddress.setEnabled(false);
            inputPort.setEnabled(false);
            inputAddressSP.setEnabled(false);
            inputGateway.setEnabled(false);
            inputVTPProxy.setEnabled(false);
            checkbox_address.setEnabled(false);
            checkbox_port.setEnabled(false);
            checkbox_address_sp.setEnabled(false);
            checkbox_gateway.setEnabled(false);
            checkbox_vtp_proxy.setEnabled(false);
            checkbox_ssl_vtp.setEnabled(false);
            checkbox_ssl.setEnabled(false);
            checkbox_vtp.setEnabled(false);
        }
    }

    private void CreateUDPDisruption(View view) {
        inputUdpDisruptionDelay = (EditText) view.findViewById(R.id.inputSetUdpDiruptionDelay);
        inputUdpDisruptionDuration = (EditText) view.findViewById(R.id.inputSetUdpDiruptionDuration);

        // Both values are parsed with Integer.decode, which also accepts hex ("0x10" is 16) and
        // reads a leading zero as octal ("010" is 8). Empty or invalid text throws
        // NumberFormatException, which is caught and logged, so no setting is sent.
        Button buttonUdpDisruptionSet = (Button) view.findViewById(R.id.ButtonetUdpDiruptionSet);
        buttonUdpDisruptionSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CLock.getInstance().myLock();
                try {
                    getApp().mCommunicationControl.SetTestCallUdpDisruption(
                            Integer.decode(inputUdpDisruptionDelay.getText().toString()),
                            Integer.decode(inputUdpDisruptionDuration.getText().toString()));
                } catch (Throwable e) {
                    Log.wtf("SetTestCallUdpDisruption", e);
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });

        Button buttonUdpDisruptionClear = (Button) view.findViewById(R.id.ButtonetUdpDiruptionClear);
        buttonUdpDisruptionClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CLock.getInstance().myLock();
                try {
                    // Clearing sends 0 for both values. loadCurrentStates shows "0" in both fields
                    // when no setting exists.
                    getApp().mCommunicationControl.SetTestCallUdpDisruption(0, 0);
                } catch (Throwable e) {
                    Log.wtf("SetTestCallUdpDisruption CLEAR", e);
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }

    private void CreateTimerForDisconnect(View view) {
        inputSetTime = (EditText) view.findViewById(R.id.inputSetTime);

        buttonTimerStart = (Button) view.findViewById(R.id.ButtonTimerStart);
        buttonTimerStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CLock.getInstance().myLock();
                try {
                    // Only one countdown runs at a time: the previous one is cancelled before a
                    // new one replaces it in mTimer.
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    // The entered value is decoded as milliseconds for CountDownTimer, with a 1 ms
                    // tick whose onTick does nothing; "2000" finishes after two seconds. If
                    // decoding fails, control jumps to the catch before start, so the flag is not
                    // raised.
                    mTimer = (new CountDownTimer(Integer.decode(inputSetTime.getText().toString()), 1) {
                        public void onTick(long millisUntilFinished) {
                        }

                        // On expiry this clears the disconnect flag under the lock. Errors are
                        // swallowed, so the unlock after the try is still reached.
                        public void onFinish() {
                            CLock.getInstance().myLock();
                            try {
                                getApp().mConnectivityControl.SetDisconnectTimerBoolean(false);
                                mTimer.cancel();
                            } catch (Throwable e) {
                            }
                            CLock.getInstance().myUnlock();
                        }
                    });
                    mTimer.start();
                    // The flag is raised only after start() returns; onFinish lowers it again.
                    getApp().mConnectivityControl.SetDisconnectTimerBoolean(true);
                } catch (Throwable e) {
                    Log.wtf("DisconnectTimer", e);
                }
                // The unlock sits after a catch that takes every Throwable, so it is reached on
                // both the normal and the failing path.
                CLock.getInstance().myUnlock();
            }
        });
    }

    private void CreateShowOverview(View view) {
        try {
            Button btn = (Button) view.findViewById(R.id.ButtonShowOverview);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Opens the overview through the host listener set in onAttach, with no
                        // arguments bundle. Exceptions from the host callback are logged instead
                        // of leaving the click handler.
                        m_onItemSelectedListener.onDisplayDetailFragment(null,
                                DebugSettingsDetailFragment.this, new OverviewDetailFragment(), null, false);
                    } catch (Throwable e) {
                        Log.e("MobileVoip", "", e);
                    }
                }
            });
        } catch (Throwable e) {
            Log.wtf("mobilevoip", e);
        }
    }

    private void CreateShowEventList(View view) {
        try {
            Button btn = (Button) view.findViewById(R.id.ButtonShowEventList);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        displayEventList();
                    } catch (Throwable e) {
                        Log.e("MobileVoip", "", e);
                    }
                }
            });
        } catch (Throwable e) {
            Log.wtf("mobilevoip", e);
        }
    }

    public void displayEventList() {
        // ClientId is whatever sNumber a freshly constructed CUniqueNr holds, and ListType is the
        // numeric value of EventListType.Events. Both are passed as arguments to the new
        // EventListDetailFragment.
        IConfigurationStorage.CUniqueNr unr = new IConfigurationStorage.CUniqueNr();
        Bundle bundle = new Bundle();
        bundle.putInt("ListType", EventListType.Events.m_iValue);
        bundle.putString("ClientId", unr.sNumber);

        m_onItemSelectedListener.onDisplayDetailFragment(bundle,
                this, new EventListDetailFragment(), null, false);
    }

    /**
     * Lookup table from a nibble value 0 to 15 to its upper-case hex digit.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        // Produces two characters per byte. The & 0xFF turns a signed byte into 0..255, so
        // (byte)-1 becomes 255 and prints "FF". v >>> 4 picks the high nibble and v & 0x0F the low
        // one; {0x0A, (byte)0xFF} gives "0AFF", and an empty array gives "".
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private void CreateTestAudioFunction(View view) {
        buttonTestAudio = (Button) view.findViewById(R.id.ButtonTestAudio);
        buttonTestAudio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CLock.getInstance().myLock();
                Debug.EnterFunction();
                try {
                    // Runs the engine test function under the lock. Debug.ExitFunction and the
                    // unlock sit in finally, so they run even if the call throws.
                    CGarleLin.getInstance().TestFunction();

                } finally {
                    Debug.ExitFunction();
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }

    private void CreateCrashApp(View view) {
        buttonJavaCrash = (Button) view.findViewById(R.id.JavaCrash);
        buttonJavaCrash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing in this handler catches the exception, so it leaves the click callback
                // on the main thread.
                throw new RuntimeException();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the state after super.onPause, so widget values are persisted each time the
        // fragment leaves the foreground.
        saveCurrentStates();
    }

    /**
     * Called from onPause. It holds the lock from reading the stored endpoints through writing
     * them back, so the comparison and the write see the same stored state.
     */
    public void saveCurrentStates() {
        CLock.getInstance().myLock();
        try {
            Connections.TestConnectionServer Server = Connections.getInstance().GetTestConnectionServer();
            Connections.TestServiceProcessor Processor = Connections.getInstance().GetTestServiceProcessor();
            Connections.TestVoipGateway Gateway = Connections.getInstance().GetTestVoipGateway();

            // The three test endpoints are written only when some widget differs from the stored
            // configuration. An empty or non-numeric port keeps the stored port.
            int port;
            try {
                // Integer.decode also accepts hex, so "0x1F90" is stored as port 8080.
                port = Integer.decode(inputPort.getText().toString()).intValue();
            } catch (NumberFormatException e) {
                port = Server.port;
            }
            // Compares every widget against the stored objects. A single difference rewrites all
            // three endpoints, and each one receives the master use_custom_settings flag.
            if (checkbox_use_settings.isChecked() != Server.use_custom_settings ||
                    inputAddress.getText().toString().compareTo(Server.address) != 0 ||
                    checkbox_address.isChecked() != Server.overrule_address ||
                    port != Server.port ||
                    checkbox_port.isChecked() != Server.overrule_port ||
                    inputAddressSP.getText().toString().compareTo(Processor.address) != 0 ||
                    checkbox_address_sp.isChecked() != Processor.overrule_address ||
                    inputGateway.getText().toString().compareTo(Gateway.address) != 0 ||
                    checkbox_gateway.isChecked() != Gateway.overrule_address ||
                    inputVTPProxy.getText().toString().compareTo(Server.vtpProxy) != 0 ||
                    checkbox_vtp_proxy.isChecked() != Server.overrule_vtpProxy ||
                    checkbox_ssl.isChecked() != Server.ssl ||
                    checkbox_vtp.isChecked() != Server.vtp ||
                    checkbox_ssl_vtp.isChecked() != Server.overrule_ssl_vtp) {

                Connections.getInstance().SetTestConnectionServer(checkbox_use_settings.isChecked(), inputAddress.getText().toString(),
                        checkbox_address.isChecked(), port,
                        checkbox_port.isChecked(), inputVTPProxy.getText().toString(),
                        checkbox_vtp_proxy.isChecked(), checkbox_ssl.isChecked(), checkbox_vtp.isChecked(), checkbox_ssl_vtp.isChecked());

                Connections.getInstance().SetTestServiceProcessor(checkbox_use_settings.isChecked(), inputAddressSP.getText().toString(),
                        checkbox_address_sp.isChecked());

                Connections.getInstance().SetTestVoipGateway(checkbox_use_settings.isChecked(), inputGateway.getText().toString(),
                        checkbox_gateway.isChecked());
            }

            // Set Codec if selected
            if (checkbox_Codec != null && checkbox_Codec.isChecked() && spinner_Codec != null) {
                // Unlike the endpoints, the codec is written on every save: this branch enforces
                // the spinner's current item, and the else branch resets enforcement.
                Media.TCodec selectedItem = (Media.TCodec) spinner_Codec.getSelectedItem();
                CallControl.getInstance().SetEnforcedCodec(selectedItem);
            } else {
                CallControl.getInstance().ResetEnforcedCodec();
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the singletons on every resume, so values changed elsewhere while paused
        // are shown. The title is set afterwards, and getSupportActionBar must return non-null.
        loadCurrentStates();

        // Set the title
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        actionBar.setTitle(mTitle);
    }


    /**
     * Called from onResume as the counterpart of saveCurrentStates. It fills the widgets from the
     * three stored endpoints, the UDP disruption setting and the enforced codec.
     */
    public void loadCurrentStates() {
        CLock.getInstance().myLock();
        try {
            Connections.TestConnectionServer Server = Connections.getInstance().GetTestConnectionServer();
            Connections.TestServiceProcessor Processor = Connections.getInstance().GetTestServiceProcessor();
            Connections.TestVoipGateway Gateway = Connections.getInstance().GetTestVoipGateway();

            // When the state changes, setChecked fires the listeners registered in
            // CreateCustomSettings, so enabling is adjusted as each box is set. The block after
            // the lock then reapplies the gating once all values are in place.
            checkbox_use_settings.setChecked(Server.use_custom_settings);
            inputAddress.setText(Server.address);
            checkbox_address.setChecked(Server.overrule_address);
            inputPort.setText(Integer.toString(Server.port));
            checkbox_port.setChecked(Server.overrule_port);
            inputAddressSP.setText(Processor.address);
            checkbox_address_sp.setChecked(Processor.overrule_address);
            inputGateway.setText(Gateway.address);
            checkbox_gateway.setChecked(Gateway.overrule_address);
            inputVTPProxy.setText(Server.vtpProxy);
            checkbox_vtp_proxy.setChecked(Server.overrule_vtpProxy);
            checkbox_ssl.setChecked(Server.ssl);
            checkbox_vtp.setChecked( Server.vtp);
            checkbox_ssl_vtp.setChecked( Server.overrule_ssl_vtp);

            // With no stored disruption both fields show "0", the same values the clear button
            // sends.
            CommunicationControl.CallUdpDisruptionSetting UdpSetting = getApp().mCommunicationControl.GetTestCallUdpDisruptionSetting();
            if (UdpSetting != null) {
                inputUdpDisruptionDelay.setText(Integer.toString(UdpSetting.GetDelay()));
                inputUdpDisruptionDuration.setText(Integer.toString(UdpSetting.GetDuration()));
            } else {
                inputUdpDisruptionDelay.setText("0");
                inputUdpDisruptionDuration.setText("0");
            }

            // Load current selected codec
            Media.TCodec pCurrentCodec = CallControl.getInstance().GetEnforcedCodec();
            // With no enforced codec only the box is cleared, and the spinner keeps whatever item
            // it shows.
            if (pCurrentCodec != null) {
                if( null != checkbox_Codec ){
                    checkbox_Codec.setChecked(true);
                }

                // Matches on codec, data rate, frame time and sample rate instead of object
                // identity, and selects the first match without animation. With no match, the
                // spinner keeps its current item while the box stays checked.
                for( int idx = 0; idx < lsSupportedCodecs.size(); idx++ ){
                    Media.TCodec pItem = (Media.TCodec) lsSupportedCodecs.get(idx);
                    if( pCurrentCodec.getCodec() == pItem.getCodec() &&
                            pCurrentCodec.getDataRate() == pItem.getDataRate() &&
                            pCurrentCodec.getFrameTime() == pItem.getFrameTime() &&
                            pCurrentCodec.getSampleRate() == pItem.getSampleRate()){

                        if( null != spinner_Codec) {
                            spinner_Codec.setSelection(idx, false);
                        }
                        break;
                    }
                }
            } else {
                if( null != checkbox_Codec ){
                    checkbox_Codec.setChecked(false);
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

        // Runs outside the lock because it only touches widgets. It derives input enabling from
        // the per-field boxes after all stored values have been applied.
        if (checkbox_use_settings.isChecked()) {
            inputAddress.setEnabled(checkbox_address.isChecked());
            inputPort.setEnabled(checkbox_port.isChecked());
            inputAddressSP.setEnabled(checkbox_address_sp.isChecked());
            inputVTPProxy.setEnabled(checkbox_vtp_proxy.isChecked());
            checkbox_ssl.setEnabled(checkbox_ssl_vtp.isChecked());
            checkbox_vtp.setEnabled(checkbox_ssl_vtp.isChecked());
        } else {
            inputAddress.setEnabled(false);
            inputPort.setEnabled(false);
            inputAddressSP.setEnabled(false);
            inputGateway.setEnabled(false);
            inputVTPProxy.setEnabled(false);
            checkbox_address.setEnabled(false);
            checkbox_port.setEnabled(false);
            checkbox_address_sp.setEnabled(false);
            checkbox_vtp_proxy.setEnabled(false);
            checkbox_ssl_vtp.setEnabled(false);
            checkbox_ssl.setEnabled(false);
            checkbox_vtp.setEnabled(false);
        }

    }

    @Override
    public boolean onBackPressed() {
        try {
            // Returns false only when the child fragment manager has no back-stack entries, which
            // hands the back press on. Otherwise it pops and returns true. popBackStack is
            // asynchronous, and a failure is logged but still reported as handled.
            if (getChildFragmentManager().getBackStackEntryCount() <= 0) {
                return false;
            }
            getChildFragmentManager().popBackStack();
        } catch (Exception e) {
            Log.e("DEBUG", "onBackPressed() Failed -> error: " + e.getMessage());
        }

        return true;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Check that the container activity has implemented the callback
        // interface.
        // If not, it throws an exception
        try {
            // Stores the host activity as the listener used by the overview and event-list
            // buttons. A host of any other type gets a ClassCastException whose message names this
            // class.
            m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + getClass().getName()
                    + ".OnItemSelectedListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the detached activity.
        m_onItemSelectedListener = null;
    }

    @Override
    public void hideMainPane() {
        // Both pane methods do nothing when the view does not exist yet or the layout has no
        // main_pane. GONE removes the pane from layout, not only from sight.
        if (getView() != null) {
            View vMainpane = getView().findViewById(R.id.main_pane);
            if (vMainpane != null) {
                vMainpane.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showMainPane() {
        if (getView() != null) {
            View vMainpane = getView().findViewById(R.id.main_pane);
            if (vMainpane != null) {
                vMainpane.setVisibility(View.VISIBLE);
            }
        }
    }
}
