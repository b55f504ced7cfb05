/*
 * Shows the bundled FAQ as an expandable list built from two parallel string-array resources, with
 * an action bar and, in STRING_AND_URL mode, a tappable footer that opens the configured FAQ
 * address. The display mode and URL-opening mode come as enum ordinals, from the arguments on
 * first creation or from saved state after recreation, and onSaveInstanceState writes them back.
 * onActivityCreated restores the modes before setUIComponents runs, which needs the view inflated
 * in onCreateView. The footer's click handler reads the URL-opening mode later.
 */
package com.calmetra.wmc.faq;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.faq.FAQActivity.FAQMode;
import com.calmetra.wmc.faq.FAQActivity.FAQOpenURLMode;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.IntentCreator;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.List;

public class FAQFragment extends BaseFragment {

    private FAQMode mMode;

    private FAQOpenURLMode mOpenUrlMode;

    /**
     * Create a new instance of this fragment
     * 
     * @return FAQFragment Object
     */
    public static FAQFragment newInstance(Bundle bundle) {
        FAQFragment instance = new FAQFragment();
        // The Bundle becomes the fragment's arguments, so the framework can recreate the fragment
        // with the same modes.
        instance.setArguments(bundle);
        return instance;
    }

    public FAQFragment() {
        TAG = "FAQFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.faqs_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On first creation the arguments are read. After recreation the saved state is used,
        // since onSaveInstanceState wrote the same keys.
        if (savedInstanceState == null) {
            Bundle b = getArguments();
            if (b != null) {
                // values()[ordinal] mirrors the ordinals FAQActivity wrote; a missing key reads as
                // 0, which is STRING and IN_APP.
                mMode = FAQMode.values()[b.getInt("key_faq_mode")];
                mOpenUrlMode = FAQOpenURLMode.values()[b.getInt("key_faq_open_url")];
            } else {
                // On direct fragment launching just assume it will be shown in STRING mode
                mMode = FAQMode.STRING;
                // The URL-opening mode only matters when a footer exists, and STRING mode adds
                // none.
                mOpenUrlMode = FAQOpenURLMode.BROWSER;
            }
        } else {
            mMode = FAQMode.values()[savedInstanceState.getInt("key_faq_mode")];
            mOpenUrlMode = FAQOpenURLMode.values()[savedInstanceState.getInt("key_faq_open_url")];
        }

        // setUIComponents needs the activity for the adapter context and the footer inflater, so
        // it is skipped when the fragment is detached.
        if (getActivity() != null) {
            setUIComponents();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Saving the ordinals under the keys read in onActivityCreated keeps the modes across
        // recreation without reading the module configuration again.
        bundle.putInt("key_faq_mode", mMode.ordinal());
        bundle.putInt("key_faq_open_url", mOpenUrlMode.ordinal());
    }

    /**
     * Sets all UI components
     */
    private void setUIComponents() {
        addActionBar();

        ExpandableListView elvFaqs = (ExpandableListView) getView().findViewById(R.id.elvFaqs);

        if (mMode == FAQMode.STRING_AND_URL) {
            // The footer is added before setAdapter is called below.
            addURLFooter(elvFaqs);
        }

        List<Pair<String, String>> list = getQuestionAnswerList();
        FAQExpandableListAdapter adapter = new FAQExpandableListAdapter(getActivity(), list);
        elvFaqs.setAdapter(adapter);
    }

    /**
     * Returns FAQ question and answer pairs list
     */
    private List<Pair<String, String>> getQuestionAnswerList() {
        List<Pair<String, String>> questionsAnswersList = new ArrayList<Pair<String, String>>();
        // The arrays are paired by index: question i goes with answer i.
        String questions[] = getResources().getStringArray(R.array.setting_faqs_questions_array);
        String answers[] = getResources().getStringArray(R.array.setting_faqs_answers_array);

        if (questions == null) {
            ReportManagerAPI.debug(TAG, "null question list, returning...");
        } else if (answers == null) {
            ReportManagerAPI.debug(TAG, "null answers list, returning...");
        } else {
            // The loop stops at the shorter array and drops extra entries in the longer one; for
            // example, 10 questions and 8 answers give at most 8 pairs.
            for (int i = 0; (i < questions.length) && (i < answers.length); ++i) {
                boolean isEmptyQuestion = TextUtils.isEmpty(questions[i]);
                boolean isEmptyAnswer = TextUtils.isEmpty(answers[i]);

                // Ignore empty questions and answers
                if (isEmptyQuestion || isEmptyAnswer) {
                    ReportManagerAPI.warn(TAG, "invalid faq item");
                } else {
                    questionsAnswersList.add(new Pair<String, String>(questions[i], answers[i]));
                }
            }
        }

        // When either array is null the list comes back empty, and the adapter shows no groups.
        return questionsAnswersList;
    }

    /**
     * Manually add FAQ URL footer to FAQ expandable list view
     */
    private void addURLFooter(ExpandableListView listView) {
        if (listView != null) {
            // This is the same module argument FAQActivity uses in URL mode; an empty value means
            // no footer is added.
            String url = ModuleManager.getInstance().getStringArgument("FAQ", "faq_url");
            if (TextUtils.isEmpty(url)) {
                ReportManagerAPI.error(TAG, "empty url, returning");
            } else {
                ReportManagerAPI.debug(TAG, "faq url: " + url);

                LayoutInflater inflator = getActivity().getLayoutInflater();
                if (inflator == null) {
                    ReportManagerAPI.error(TAG, "impossible to inflate url view, returning");
                } else {
                    View footer = inflator.inflate(R.layout.faqs_url, listView, false);
                    TextView tv = (TextView) footer.findViewById(R.id.tvUrl);
                    // The footer shows a fixed prompt string, not the address itself.
                    tv.setText(getString(R.string.faq_tap_to_see_more));
                    tv.setOnClickListener(new View.OnClickListener() {

                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public void onClick(View view) {
                            // The address captured when the footer was built is passed on, and the
                            // opening mode is read from mOpenUrlMode at click time.
                            openFAQWebView(url);
                        }
                    });

                    listView.addFooterView(tv);
                }
            }
        }
    }

    /**
     * Opens FAQ WebView on app/browser, depending on open url mode
     */
    private void openFAQWebView(final String uri) {
        // check for empty uri
        if (TextUtils.isEmpty(uri)) {
            ReportManagerAPI.error(TAG, "empty uri, impossible to open webview, returning");
            return;
        }

        // IN_APP starts the in-app web screen and BROWSER hands the address to an external app;
        // the fragment stays open in both cases.
        switch (mOpenUrlMode) {
            case IN_APP:
                startActivity(IntentCreator.Settings.openFaqsWebview(getActivity(), uri));
                break;
            case BROWSER:
                startActivity(IntentCreator.Settings.openFaqsBrowser(uri));
                break;
        }
    }

    /**
     * Adds an Action Bar
     */
    private void addActionBar() {
        ActionBar actionBar = (ActionBar) getView().findViewById(R.id.actionbar);
        actionBar.setBackAction(createBackAction(getString(R.string.setting_faqs_title)));
        // 35 is the base set of display-option bits. When the module flag is set, OR-ing in 4
        // gives 39, the value FAQWebActivity always uses.
        int displayOptions = 35;
        if (ModuleManager.getInstance().isBoolArgumentEnabled("FAQ", "show_actionbar_icon")) {
            displayOptions |= 4;
        }
        actionBar.setDisplayOptions(displayOptions);
        actionBar.setIcon(BaseActivity.getAttributeId(R.attr.applicationIcon));
    }

    /**
     * Create an {@link Action} for Back button
     */
    private Action createBackAction(String title) {
        return new Action("Back").setTitle(title).setAction(new Action.IAction() {

            @Override
            public void execute() {
                // Back closes the hosting activity, not just this fragment.
                getActivity().finish();
            }
        });
    }

}
