package com.calmetra.wmc.survey;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Display;
import android.view.WindowManager;

import com.dortatra.wcl.CallEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.IOException;
import java.io.StringWriter;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * Builds a survey report as XML and posts it. Device info goes as attributes on the root element,
 * and each question is written as a child element after it. Some of the info arrives through
 * asynchronous history callbacks, so the report is finished by whichever step runs last.
 */
public class Survey {

    /**
     * The flag tells whether a value is written straight away (true) or arrives in a history
     * callback (false). Every false entry counts toward mAsyncParamsCounter, so a new async type
     * must decrement that counter in its callback. Otherwise the report is never sent.
     */
    private enum SurveyInfo {
        GENERAL_DEVICE_INFO(true),
        MSISDN(true),
        FIRST_VALID_CONFIG(true),
        COUNT_VOICE_CALLS(false),
        COUNT_VIDEO_CALLS(false),
        COUNT_SMS(false),
        INVALID(true);

        private boolean isSyncRequest;

        SurveyInfo(boolean isSyncRequest) {
            this.isSyncRequest = isSyncRequest;
        }

        public boolean isSyncRequest() {
            return this.isSyncRequest;
        }
    }

    private Context mContext;

    private ArrayList<SurveyBaseQuestion> questionList;

    private Integer mAsyncParamsCounter;

    public Survey(Context context) {
        mContext = context;
        questionList = new ArrayList<SurveyBaseQuestion>();
    }

    public void addQuestion(SurveyBaseQuestion question) {
        // Question numbers are 1-based and follow insertion order: the first question added gets
        // 1.
        question.setQuestionNumber(questionList.size() + 1);
        questionList.add(question);
    }

    public int getQuestionCount() {
        return questionList != null ? questionList.size() : 0;
    }

    /**
     * Return the question at position index.
     * If the question at position index doesnt exist null is returned
     *
     * @param index position of the question to search
     * @return question at index; otherwise null
     */
    public SurveyBaseQuestion getQuestion(int index) {
        if(questionList == null || index < 0 || index >= questionList.size()) {
            return null;
        }
        return questionList.get(index);
    }

    /**
     * The index must be within the list. Unlike getQuestion, there is no range check here.
     */
    public void setAnswerToQuestionAtIndex(int index, Bundle answer) {
        questionList.get(index).setAnswer(answer);
    }

    /**
     * Verify if the answer for the question at position {index} is valid
     *
     * @param index position of the question
     * @return True if the answer is valid; otherwise false
     */
    public boolean isAnswerValidForQuestionAtIndex(int index){

        // The index must be within the list. There is no range check here.
        SurveyBaseQuestion curQuestion = questionList.get(index);

        // Free-text answers are always accepted and never propagate an app name.
        if (curQuestion.getQuestionType() == SurveyBaseQuestion.QuestionType.TYPE_FREE_TEXT){
            return true;
        }

        boolean isValid = curQuestion.isAnswerValid();

        // All questions are updated, including earlier ones, so any later display of them shows
        // the chosen name.
        if (isValid) {
            // Lets try to get app name from current question answer.
            // If we get the app name update all questions with app name,
            // so in next questions this name appears.
            String appName = questionList.get(index).getAppNameAnswer();

            if (appName != null) {
                for(SurveyBaseQuestion question : questionList) {
                    question.updateQuestionsAppName(appName);
                }
            }
        }

        return isValid;
    }

    public ArrayList<SurveyBaseQuestion> getQuestionList() {
        return questionList;
    }

    /**
     * The new list is not renumbered.
     */
    public void setQuestionList(ArrayList<SurveyBaseQuestion> questionList) {
        this.questionList = questionList;
    }

    /**
     * Errors while starting the document are only logged, and then nothing is sent. If async
     * parameters are configured, sending happens later from a callback, not before this returns.
     */
    public void createXmlReport(){
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // <?xml version='1.0' encoding='UTF-8' standalone='yes' ?>
            serializer.startDocument("UTF-8", true);

            // <SurveyReport>
            serializer.startTag("", "SurveyReport");
            // The report id is the MD5 of ANDROID_ID, so it is stable for a device without
            // carrying the raw identifier.
            serializer.attribute(	"",
                    "id",
                    Utils.md5(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID)));

            // Device info will be appended in this method...
            addPhoneInfoToSurveyReport(serializer, writer);
        }
        catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, LOG_TAG, e.getMessage());
        }
    }

    /**
     * Attributes must all be on the root tag before this runs: XmlSerializer only accepts
     * attribute() directly after startTag, and question elements are written here. That is why
     * this waits until the last async count has been written. Any failure is rethrown as a
     * RuntimeException, including when this runs inside a history callback.
     */
    private void completeReport(XmlSerializer serializer, StringWriter writer) {
        try {
            for (SurveyBaseQuestion question : questionList) {
                question.createXmlReport(serializer);
            }

            // </SurveyReport>
            serializer.endTag("", "SurveyReport");

            serializer.endDocument();

            String xml = writer.toString();
            if(xml!=null) {
                ReportManagerAPI.debug(LOG_TAG, "survey: " + xml );
                sendFile(xml);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, LOG_TAG, "Report successfully sent");
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, LOG_TAG, "Unable to send report");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static final String LOG_TAG = "Survey";

    /**
     * This method add some phone info to report.
     * When there are no async parameters the report is completed here;
     * otherwise it is completed by the last async callback.
     *
     * @param serializer
     * @param writer
     */
    private void addPhoneInfoToSurveyReport(XmlSerializer serializer, StringWriter writer) {
        // All of this stuff is for Survey module
        // - generic device info
        // - get first valid config date
        // - msisdn
        // - get count of voice calls
        // - get count of video calls
        // - get count of XMS

        List<SurveyInfo> mAllInfo = getOrderedSurveyParameters();
        // Set before any async request starts, so every callback sees the full count. Each
        // callback decrements it, and the one that brings it to zero or below calls
        // completeReport. Example: with COUNT_VOICE_CALLS and COUNT_SMS configured it starts at 2,
        // and the second callback to return sends the report.
        mAsyncParamsCounter = countSurveyAsyncParameters(mAllInfo);
        // The field may be decremented by callbacks while the loop below is still running. This
        // local copy decides whether the report is completed here, and it is only true when no
        // callback will do it.
        int asyncParamsCount = mAsyncParamsCounter;

        // Async parameters come last in the ordered list
        for(SurveyInfo surveyInfo : mAllInfo) {
            // Async entries come last in the list. All sync attributes are therefore written
            // before any history request starts, and a callback can never close the root tag while
            // sync attributes are still pending.
            try {
                switch (surveyInfo) {
                    case GENERAL_DEVICE_INFO:
                        serializer.attribute(	"",
                                "app_name",
                                mContext.getString(R.string.app_name));
                        serializer.attribute(	"",
                                "app_version",
                                Utils.getAppVersionName());
                        serializer.attribute(	"",
                                "sdk_version",
                                ""+android.os.Build.VERSION.SDK_INT);
                        serializer.attribute(	"",
                                "phone_board",
                                android.os.Build.BOARD);
                        serializer.attribute(	"",
                                "phone_bootloader",
                                android.os.Build.BOOTLOADER);
                        serializer.attribute(	"",
                                "phone_brand",
                                android.os.Build.BRAND);
                        serializer.attribute(	"",
                                "phone_cpu_abi",
                                CompatibilityUtils.getCpuAbi());
                        serializer.attribute(	"",
                                "phone_cpu_abi2",
                                CompatibilityUtils.getCpuAbi2());
                        serializer.attribute(	"",
                                "phone_device",
                                android.os.Build.DEVICE);
                        serializer.attribute(	"",
                                "phone_display",
                                android.os.Build.DISPLAY);

                // -1 is written whenever the metrics are not filled in.
                int phone_display_height = -1;
                int phone_display_width = -1;
                int phone_display_density = -1;

                // Get the phone display info
                DisplayMetrics displaymetrics = new DisplayMetrics();
                if (displaymetrics != null) {
                    Display display =
                            ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                    display.getMetrics(displaymetrics);

                    phone_display_height = displaymetrics.heightPixels;
                    phone_display_width = displaymetrics.widthPixels;
                    phone_display_density = displaymetrics.densityDpi;
                }

                serializer.attribute(	"",
                        "phone_display_width",
                        "" + phone_display_width);

                serializer.attribute(	"",
                        "phone_display_height",
                        "" + phone_display_height);

                serializer.attribute(	"",
                        "phone_display_density",
                        "" + phone_display_density);

                serializer.attribute(	"",
                        "phone_hardware",
                        android.os.Build.HARDWARE);
                serializer.attribute(	"",
                        "phone_id",
                        android.os.Build.ID);
                serializer.attribute(	"",
                        "phone_manufacturer",
                        android.os.Build.MANUFACTURER);
                serializer.attribute(	"",
                        "phone_model",
                        android.os.Build.MODEL);
                serializer.attribute(	"",
                        "phone_serial",
                        android.os.Build.SERIAL);

                // The attribute is left out entirely when there is no TelephonyManager. An empty
                // or null id is written as "".
                TelephonyManager mngr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                if(mngr!=null) {
                    serializer.attribute(	"",
                            "phone_imei",
                            TextUtils.isEmpty(mngr.getDeviceId()) ? "" : mngr.getDeviceId());
                }

                serializer.attribute(	"",
                        "phone_os",
                        "Android");
                break;
            case MSISDN:
                // A null or empty MSISDN is written as "".
                String msisdn = ConfigurationCache.INSTANCE.getMSISDN();
                serializer.attribute(   "",
                        "app_configured_msisdn",
                        TextUtils.isEmpty(msisdn) ? "" : msisdn);
                break;
            case FIRST_VALID_CONFIG:
                // Date of the first valid configuration
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                // Formatted in the device's default zone and locale with pattern "yyyy-MM-dd
                // HH:mm", to the minute.
                dateFormat.setTimeZone(TimeZone.getDefault());

                serializer.attribute(	"",
                        "app_first_configuration",
                        dateFormat.format(new Date(Preferences.getFirstValidConfigDateInMillis())));
                break;
            case COUNT_VIDEO_CALLS:
                // Count the number of video calls
                countVideoCalls(serializer, writer);
                break;
            case COUNT_VOICE_CALLS:
                // Count the number of voice calls
                countVoiceCalls(serializer, writer);
                break;
            case COUNT_SMS:
                // Count the number of sms
                countSMS(serializer, writer);
                break;
            case INVALID:
                // Nothing to add
            }
            } catch (IllegalArgumentException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, LOG_TAG, "Creating survey report - add phone info: " + e.toString());
            } catch (IllegalStateException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, LOG_TAG, "Creating survey report - add phone info: " + e.toString());
            } catch (IOException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, LOG_TAG, "Creating survey report - add phone info: " + e.toString());
            }
        }

        // No async requests to wait for
        if(asyncParamsCount == 0) {
            completeReport(serializer, writer);
        }
    }

    /**
     * Count the number of video calls
     *
     * @param serializer
     * @param writer
     */
    private void countVideoCalls(final XmlSerializer serializer, final StringWriter writer) {
        HistoryFilter historyFilter = new HistoryFilter();
        historyFilter.setTypes(4);
        HistoryAPI.loadHistoryCallsFiltered(new HistoryAPI.HistoryLoadedCallback() {
            @Override
            public void onHistoryLoaded(List<Entry> entries) {
                int counter = 0;
                if (entries != null) {
                    for (Entry entry : entries) {
                        // The type is checked before the cast to CallEntry. Only calls that have
                        // video and a duration above zero are counted. The voice count loads the
                        // same filter and counts the remaining calls.
                        if (entry != null && entry.getType() == 4) {
                            CallEntry callEntry = (CallEntry)entry;
                            if (callEntry.getData().getHasVideo()) {
                                if (callEntry.getData().getDuration() > 0) {
                                    counter += 1;
                                }
                            }
                        }
                    }
                }

                addAsyncCount(serializer, writer, "app_number_video_calls", counter);
            }
        }, HistoryDefinitions.CallsFilter.NONE, historyFilter);
    }

    /**
     * Count the number of voice calls
     *
     * @param serializer
     * @param writer
     */
    private void countVoiceCalls(final XmlSerializer serializer, final StringWriter writer) {
        HistoryFilter histFilter = new HistoryFilter();
        histFilter.setTypes(4);
        HistoryAPI.loadHistoryCallsFiltered(new HistoryAPI.HistoryLoadedCallback() {
            @Override
            public void onHistoryLoaded(List<Entry> entries) {
                int counter = 0;
                if (entries != null) {
                    for (Entry entry : entries) {
                        if (entry != null && entry.getType() == 4) {
                            CallEntry callEntry = (CallEntry)entry;
                            if (!callEntry.getData().getHasVideo()) {
                                // Same filter as the video count, but only non-video calls with a
                                // duration above zero are counted.
                                if (callEntry.getData().getDuration() > 0) {
                                    counter += 1;
                                }
                            }
                        }
                    }
                }

                addAsyncCount(serializer, writer, "app_number_voice_calls", counter);
            }
        }, HistoryDefinitions.CallsFilter.NONE, histFilter);
    }

    /**
     * Count the number of SMS
     *
     * @param serializer
     * @param writer
     */
    private void countSMS(final XmlSerializer serializer, final StringWriter writer) {
        HistoryFilter histFilter = new HistoryFilter();
        histFilter.setTypes(9);
        HistoryAPI.loadHistoryTechFiltered(new HistoryAPI.HistoryLoadedCallback() {
            @Override
            public void onHistoryLoaded(List<Entry> entries) {
                // Every returned entry is counted. A null list counts as 0.
                addAsyncCount(serializer, writer, "app_number_sms", entries != null ? entries.size() : 0);
            }
        }, HistoryDefinitions.TechFilter.XMS, histFilter);
    }

    /**
     * Adds the attribute of one async count and, once every count has arrived, completes the
     * report. The counts arrive on their loaders' threads, so both run under this object's lock.
     */
    private synchronized void addAsyncCount(XmlSerializer serializer, StringWriter writer, String name, int count) {
        try {
            serializer.attribute("", name, "" + count);
        } catch (IllegalArgumentException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, LOG_TAG, "Creating survey report - add phone info: " + e.toString());
        } catch (IllegalStateException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, LOG_TAG, "Creating survey report - add phone info: " + e.toString());
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, LOG_TAG, "Creating survey report - add phone info: " + e.toString());
        }

        mAsyncParamsCounter--;
        if(mAsyncParamsCounter<=0) {
            completeReport(serializer, writer);
        }
    }

    /**
     * Count and return the number of async requests based on Survey parameters
     * @param mAllInfo Survey parameters
     * @return Number async requests
     */
    private int countSurveyAsyncParameters(List<SurveyInfo> mAllInfo) {
        // Only the three COUNT_* types are async, so the result is between 0 and 3.
        int counter = 0;

        for(SurveyInfo surveyInfo : mAllInfo) {
            if(!surveyInfo.isSyncRequest()) {
                counter++;
            }
        }

        return counter;
    }

    /**
     * Posts the report XML to the configured survey server
     * @param xml
     */
    private void sendFile(String xml) {

        // The report is only sent when the Survey module has a non-empty server_url. Otherwise
        // nothing is posted and nothing is logged.
        String serverAddress = ModuleManager.getInstance().getStringArgument("Survey", "server_url");
        if(serverAddress!=null && !serverAddress.isEmpty()) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, LOG_TAG, "Start connection with "+serverAddress+" to send survey report");
            try {
                DefaultHttpClient httpclient = new SurveyHttpsClient();
                // Both the connect and the read timeout are 30000 ms, that is 30 seconds.
                HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 30000);
                HttpConnectionParams.setSoTimeout(httpclient.getParams(), 30000);

                HttpPost httppost = new HttpPost(serverAddress);

                StringEntity se = new StringEntity(xml, "UTF-8");
                se.setContentType("application/xml");
                httppost.setEntity(se);

                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, LOG_TAG, "Sending report to "+serverAddress);
                HttpResponse httpresponse = httpclient.execute(httppost);

                HttpEntity resEntity = httpresponse.getEntity();

                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, LOG_TAG, "response code from "+serverAddress+": "+httpresponse.getStatusLine().getStatusCode());
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, LOG_TAG, "response from "+serverAddress+": "+EntityUtils.toString(resEntity));
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, LOG_TAG, "sending survey to " + serverAddress + ": ClientProtocolException " + e.toString());
            } catch (IOException e) {
                e.printStackTrace();
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, LOG_TAG, "sending survey to "+serverAddress+": IOException " + e.toString());
            } catch (IllegalArgumentException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, LOG_TAG, "sending survey to " + serverAddress + ": IOException " + e.toString());
            }
        }
    }

    /**
     * Parse from a String and determine what phone info appends to the report.
     * Sync parameters come first, async ones last.
     *
     * @return All surveyInfo's that survey will work
     */
    private List<SurveyInfo> getOrderedSurveyParameters() {
        List<SurveyInfo> surveyInfos = new ArrayList<>();

        String surveyInfo = ModuleManager.getInstance().getStringArgument("Survey", "survey_info");

        if(!TextUtils.isEmpty(surveyInfo)) {
            SurveyInfo[] surveyTypes = SurveyInfo.values();

            // Collect every survey information named in param survey_info
            for(SurveyInfo type : surveyTypes) {
                // This is a substring match, so names may appear in any order with any separator.
                // Each type is added at most once. Example: "MSISDN;COUNT_SMS" yields MSISDN then
                // COUNT_SMS. A null or empty value yields an empty list, and the report then
                // carries only the id attribute and the questions.
                if(surveyInfo.contains(type.name())) {
                    surveyInfos.add(type);
                }
            }

            // Move all async requests to the end
            Collections.sort(surveyInfos, new Comparator<SurveyInfo>() {
                @Override
                public int compare(SurveyInfo surveyInfo1, SurveyInfo surveyInfo2) {

                    // Sync entries sort before async ones, and only this split matters to
                    // addPhoneInfoToSurveyReport.
                    return (surveyInfo1.isSyncRequest() != surveyInfo2.isSyncRequest()
                            && surveyInfo1.isSyncRequest()) ? -1 : 1;
                }
            });
        }

        return surveyInfos;
    }

    private class SurveyHttpsClient extends DefaultHttpClient {
        @Override
        protected ClientConnectionManager createClientConnectionManager() {
            // Plain http uses port 80 and https uses port 443 with the factory below.
            // SingleClientConnManager keeps one connection for this client.
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", newSslSocketFactory(), 443));
            return new SingleClientConnManager(getParams(), registry);
        }

        private SSLSocketFactory newSslSocketFactory() {
            try {
                // Passing null key and trust managers makes the context use the platform defaults.
                // Any setup failure is turned into an AssertionError.
                SSLContext sslContext = SSLContext.getInstance("SSL");

                // Use the platform's default trust managers.
                sslContext.init(null, null, new SecureRandom());

                // Use that to create the socket factory.
                SSLSocketFactory sf = new SurveySSLSocketFactory(sslContext);
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                return sf;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Delegates socket creation to the SSLContext given to the constructor, so its settings apply
     * to every socket this factory creates.
     */
    private class SurveySSLSocketFactory extends SSLSocketFactory {
        /*
         * Delegates socket creation to the given SSLContext's socket factory.
         */

        SSLContext sslContext = SSLContext.getInstance("TLS");

        public SurveySSLSocketFactory(SSLContext context) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
            super((KeyStore) null);
            // This replaces the context from the field initializer. Sockets are always created
            // from the caller's context.
            sslContext = context;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an already connected socket.
            return sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
        }
        
        @Override public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
