/*
 * Runs a kiosk sign-up wizard that shows one blurred card at a time for name, an optional
 * username, email, an optional password, and an optional role and company, then passes the entered
 * values as a JSON object to a registered listener. The `step` field records which card is
 * showing. The from* methods move it forward, using the Tool flags isUsername, isBlockPassword and
 * isBlockProfile to skip cards, and rollbackStep follows the same flags backward when back is
 * pressed. onViewCreated binds every view field and `tool`, so it has to run before onResume,
 * clearViews or any from* method. Most key and text listeners call the hosting KioskActivity's
 * renewTiming on each input.
 */
package com.dalmeria.inevent.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.KioskActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.Tool;
import com.google.gson.JsonObject;

import eightbitlab.com.blurview.BlurView;

public class PrinterRegistrationFragment extends KioskActivity.PrinterFragment {
    public static final String TAG = "$PRegistration";
    /**
     * Receives the JSON built by verifyFields; while it is null, verifyFields still builds the
     * object and then drops it.
     */
    private OnRegistrationListener onRegistrationListener = null;
    private boolean clearViews = false;
    /**
     * The last root view passed to onViewCreated, which clearViews() falls back on when getView()
     * returns null.
     */
    private View view;
    private FrameLayout root;
    private EditText edtName;
    private EditText edtUsername;
    private EditText edtEmail;
    private EditText edtPassword;
    private EditText edtRole;
    private EditText edtCompany;
    private TextView txtNextName;
    private TextView txtNextUsername;
    private TextView txtNextEmail;
    private TextView txtPasswordNext;
    private TextView txtNextRole;
    private TextView txtNextCompany;
    private TextView txtPlaceholderName;
    private TextView txtPlaceholderUsername;
    private TextView txtPlaceholderEmail;
    private TextView txtPlaceholderPassword;
    private TextView txtPlaceholderRole;
    private TextView txtPlaceholderCompany;
    private BlurView cardName;
    private BlurView cardUsername;
    private BlurView cardEmail;
    private BlurView cardPassword;
    private BlurView cardRole;
    private BlurView cardCompany;

    private ImageView imgPasswordVisibility;
    private Tool tool;
    /**
     * Wizard positions in forward order; `step` holds one of these six values and every from*,
     * rollbackStep and onBackPressed branch switches on it.
     */
    private final int NAME = 0;
    private final int USERNAME = 1;
    private final int EMAIL = 2;
    private final int PASSWORD = 3;
    private final int ROLE = 4;
    private final int COMPANY = 5;
    /**
     * Kept on the fragment instance rather than the view, so it outlives a view rebuild;
     * onViewCreated reads it to decide which card to restore.
     */
    private short step = NAME;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_printer_registration, container, false);
    }

    /**
     * initCleanRegistration is a one-shot request from the activity: the flag is cleared first,
     * then all six inputs are emptied and only the name card stays visible. It relies on
     * onViewCreated having already bound the edt* and card* fields.
     */
    public void onResume() {
        super.onResume();
        if (activity.initCleanRegistration) {
            activity.initCleanRegistration = false;
            edtName.setText("");
            edtUsername.setText("");
            edtEmail.setText("");
            edtPassword.setText("");
            edtRole.setText("");
            edtCompany.setText("");
            step = NAME;
            cardName.setVisibility(View.VISIBLE);
            cardUsername.setVisibility(View.GONE);
            cardEmail.setVisibility(View.GONE);
            cardPassword.setVisibility(View.GONE);
            cardRole.setVisibility(View.GONE);
            cardCompany.setVisibility(View.GONE);
        }
    }

    /**
     * The null check on one label stands for all six, because onViewCreated binds them together
     * just before it calls this method. Each label gets its text from the matching Placeholder
     * getter, which is passed the packaged string resource for that field.
     */
    public void refreshPlaceholders() {
        if (txtPlaceholderName != null) {
            Placeholder placeholder = GlobalContents.getPlaceholder(getActivity());
            txtPlaceholderName.setText(placeholder.getFormName(getString(R.string.printer_registration_field_name)));
            txtPlaceholderUsername.setText(placeholder.getFormUsername(getString(R.string.printer_registration_field_username)));
            txtPlaceholderEmail.setText(placeholder.getFormEmail(getString(R.string.printer_registration_field_email)));
            txtPlaceholderPassword.setText(placeholder.getFormPassword(getString(R.string.printer_registration_field_password)));
            txtPlaceholderRole.setText(placeholder.getFormRole(getString(R.string.printer_registration_field_role)));
            txtPlaceholderCompany.setText(placeholder.getFormCompanay(getString(R.string.printer_registration_field_company)));
        }
    }

    /**
     * Returns quietly if the fragment is detached. Otherwise each of the six cards is set to blur
     * the activity's coordinatorLayout behind it with radius 5, and each card gets its own
     * SupportRenderScriptBlur instance.
     */
    private void applyBlur() {
        final KioskActivity activity = (KioskActivity) getActivity();
        if (activity == null) return;
        cardName.setupWith(activity.coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                .blurRadius(5f)
                .setHasFixedTransformationMatrix(true);
        cardUsername.setupWith(activity.coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                .blurRadius(5f)
                .setHasFixedTransformationMatrix(true);
        cardEmail.setupWith(activity.coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                .blurRadius(5f)
                .setHasFixedTransformationMatrix(true);
        cardPassword.setupWith(activity.coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                .blurRadius(5f)
                .setHasFixedTransformationMatrix(true);
        cardRole.setupWith(activity.coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                .blurRadius(5f)
                .setHasFixedTransformationMatrix(true);
        cardCompany.setupWith(activity.coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
                .blurRadius(5f)
                .setHasFixedTransformationMatrix(true);

    }

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Does no validation of its own. The Enter key only calls it for non-blank text, and the Next
     * button only appears for non-empty text. When usernames are off, the wizard goes straight
     * from name to email.
     */
    private void fromName() {
        cardName.setVisibility(View.GONE);
        if (tool.isUsername()) {
            step = USERNAME;
            cardUsername.setVisibility(View.VISIBLE);
            edtUsername.requestFocus();
        } else {
            step = EMAIL;
            cardEmail.setVisibility(View.VISIBLE);
            edtEmail.requestFocus();
        }
    }

    /**
     * Always moves to email; it is only reachable while the username card is showing.
     */
    private void fromUsername() {
        step = EMAIL;
        cardUsername.setVisibility(View.GONE);
        cardEmail.setVisibility(View.VISIBLE);
        edtEmail.requestFocus();
    }

    private void fromCompany() {

    }

    /**
     * An invalid address sets an error on the field, and step and cards stay as they are. A valid
     * address goes to password unless passwords are blocked. In that case it goes to role, or, if
     * profile fields are also blocked, it hides the keyboard and submits at once while the email
     * card is still showing.
     */
    private void fromEmail() {
        if (!isValidEmail(edtEmail.getText().toString())) {
            edtEmail.setError(getString(R.string.invalid_email));
        } else {
            if (tool.isBlockPassword()) {
                if (!tool.isBlockProfile()) {
                    step = ROLE;
                    cardEmail.setVisibility(View.GONE);
                    cardRole.setVisibility(View.VISIBLE);
                    edtRole.requestFocus();
                } else {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // toggleSoftInput flips the keyboard's current state, so this closes it only
                    // because the keyboard is expected to be open while typing.
                    imm.toggleSoftInput(0, 0);
                    verifyFields();
                }
            } else {
                step = PASSWORD;
                cardEmail.setVisibility(View.GONE);
                cardPassword.setVisibility(View.VISIBLE);
                edtPassword.requestFocus();
            }
        }
    }

    /**
     * Switches the password field between masked and plain text and swaps the eye icon to match.
     */
    private View.OnClickListener mPasswordVisibleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The caret position is saved first and restored after setInputType, so switching
            // visibility leaves the caret where the user left it.
            int caretPosition = edtPassword.getSelectionStart();
            // 129 = text|password (hidden), 145 = text|visible password
            if (edtPassword.getInputType() == 129) {
                edtPassword.setInputType(145);
                imgPasswordVisibility.setImageResource(R.drawable.ic_eye_off);
            } else {
                edtPassword.setInputType(129);
                imgPasswordVisibility.setImageResource(R.drawable.ic_eye);
            }
            edtPassword.setSelection(caretPosition);
        }
    };

    /**
     * Goes to role unless profile fields are blocked; otherwise it closes the keyboard and
     * submits. verifyFields then checks the password length again.
     */
    private void fromPassword() {
        if (!tool.isBlockProfile()) {
            step = ROLE;
            cardPassword.setVisibility(View.GONE);
            cardRole.setVisibility(View.VISIBLE);
            edtRole.requestFocus();
        } else {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, 0);
            verifyFields();
        }
    }

    /**
     * Always advances to company, which is the last card, and its Next button submits instead of
     * advancing.
     */
    private void fromRole() {
        step = COMPANY;
        cardRole.setVisibility(View.GONE);
        cardCompany.setVisibility(View.VISIBLE);
        edtCompany.requestFocus();
    }

    /**
     * Undoes each forward move, checking the same Tool flags so back lands on whichever card came
     * before. For example, with usernames off, EMAIL returns to NAME, and with passwords blocked,
     * ROLE returns to EMAIL. NAME falls through to default and does nothing, because onBackPressed
     * handles that case before calling here.
     */
    private void rollbackStep() {
        switch (step) {
            case USERNAME:
                cardName.setVisibility(View.VISIBLE);
                cardUsername.setVisibility(View.GONE);
                edtName.requestFocus();
                step = NAME;
                break;
            case EMAIL:
                cardEmail.setVisibility(View.GONE);
                if (tool.isUsername()) {
                    cardUsername.setVisibility(View.VISIBLE);
                    edtUsername.requestFocus();
                    step = USERNAME;
                } else {
                    cardName.setVisibility(View.VISIBLE);
                    edtName.requestFocus();
                    step = NAME;
                }
                break;
            case PASSWORD:
                cardEmail.setVisibility(View.VISIBLE);
                cardPassword.setVisibility(View.GONE);
                edtEmail.requestFocus();
                step = EMAIL;
                break;
            case ROLE:
                if (tool.isBlockPassword()) {
                    cardEmail.setVisibility(View.VISIBLE);
                    cardRole.setVisibility(View.GONE);
                    edtEmail.requestFocus();
                    step = EMAIL;
                } else {
                    cardPassword.setVisibility(View.VISIBLE);
                    cardRole.setVisibility(View.GONE);
                    edtPassword.requestFocus();
                    step = PASSWORD;
                }
                break;
            case COMPANY:
                cardRole.setVisibility(View.VISIBLE);
                cardCompany.setVisibility(View.GONE);
                edtRole.requestFocus();
                step = ROLE;
                break;
            default:
                break;
        }
    }

    /**
     * The cards are bound before applyBlur, and the placeholder labels before refreshPlaceholders,
     * because both methods use those fields and would fail or skip if they were still null. Each
     * input then gets the same trio: a Next-button click handler, an Enter-key handler and a
     * watcher that shows or hides the Next button.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        root = (FrameLayout) view.findViewById(R.id.root);
        tool = GlobalContents.getTool(getActivity());
        cardName = (BlurView) view.findViewById(R.id.ctnName);
        cardUsername = (BlurView) view.findViewById(R.id.ctnUsername);
        cardEmail = (BlurView) view.findViewById(R.id.ctnEmail);
        cardPassword = (BlurView) view.findViewById(R.id.ctnPassword);
        cardRole = (BlurView) view.findViewById(R.id.ctnRole);
        cardCompany = (BlurView) view.findViewById(R.id.ctnCompany);
        applyBlur();
        txtPlaceholderName = (TextView) view.findViewById(R.id.txtPlaceholderName);
        txtPlaceholderUsername = (TextView) view.findViewById(R.id.txtPlaceholderUsername);
        txtPlaceholderEmail = (TextView) view.findViewById(R.id.txtPlaceholderEmail);
        txtPlaceholderPassword = (TextView) view.findViewById(R.id.txtPlaceholderPassword);
        txtPlaceholderRole = (TextView) view.findViewById(R.id.txtPlaceholderRole);
        txtPlaceholderCompany = (TextView) view.findViewById(R.id.txtPlaceholderCompany);
        refreshPlaceholders();
        edtName = view.findViewById(R.id.edtName);
        txtNextName = view.findViewById(R.id.txtNextName);
        txtNextName.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fromName();
                    }
                }
        );
        // On ACTION_DOWN of Enter the handler returns true whether or not it advanced, so the
        // EditText never handles Enter itself. Every other key, and Enter's ACTION_UP, returns
        // false and goes through normally.
        edtName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                ((KioskActivity) getActivity()).renewTiming();
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            if (edtName.getText().toString().trim().length() > 0) {
                                fromName();
                            }
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        // The Next button is visible only while the field holds at least one character, counting
        // spaces.
        edtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                ((KioskActivity) getActivity()).renewTiming();
                if (s.length() > 0) {
                    txtNextName.setVisibility(View.VISIBLE);
                } else {
                    txtNextName.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        edtUsername = view.findViewById(R.id.edtUsername);
        txtNextUsername = view.findViewById(R.id.txtNextUsername);
        txtNextUsername.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fromUsername();
                    }
                }
        );
        // Same Enter pattern as the name field: trimmed text must be non-empty before the wizard
        // advances.
        edtUsername.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            if (edtUsername.getText().toString().trim().length() > 0) {
                                fromUsername();
                            }
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        edtUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                ((KioskActivity) getActivity()).renewTiming();
                if (s.length() > 0) {
                    txtNextUsername.setVisibility(View.VISIBLE);
                } else {
                    txtNextUsername.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        edtEmail = view.findViewById(R.id.edtEmail);
        txtNextEmail = view.findViewById(R.id.txtNextEmail);
        txtNextEmail.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fromEmail();
                    }
                }
        );
        // Enter calls fromEmail for any non-blank text, and fromEmail then does the email-format
        // check on the untrimmed value.
        edtEmail.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                ((KioskActivity) getActivity()).renewTiming();
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            if (edtEmail.getText().toString().trim().length() > 0) {
                                fromEmail();
                            }
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        edtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                ((KioskActivity) getActivity()).renewTiming();
                if (s.length() > 0) {
                    txtNextEmail.setVisibility(View.VISIBLE);
                } else {
                    txtNextEmail.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        edtPassword = view.findViewById(R.id.edtPassword);
        txtPasswordNext = view.findViewById(R.id.txtPasswordNext);
        txtPasswordNext.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fromPassword();
                    }
                }
        );
        // The eye icon is bound here, and its click listener is attached near the end of this
        // method, after all fields exist.
        imgPasswordVisibility = view.findViewById(R.id.imgPasswordVisibility);
        // Both the eye icon and the Next button appear only from four characters upward: "abc"
        // hides them and "abcd" shows them.
        edtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                ((KioskActivity) getActivity()).renewTiming();
                imgPasswordVisibility.setVisibility(s.length() > 3 ? View.VISIBLE : View.GONE);
                txtPasswordNext.setVisibility(s.length() > 3 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        edtPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                ((KioskActivity) getActivity()).renewTiming();
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            // The length is measured after trimming, so "  abc " trims to "abc"
                            // (length 3) and Enter does not advance.
                            if (edtPassword.getText().toString().trim().length() > 3) {
                                fromPassword();
                            }
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        edtRole = view.findViewById(R.id.edtRole);
        txtNextRole = view.findViewById(R.id.txtNextRole);
        txtNextRole.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fromRole();
                    }
                }
        );
        edtRole.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                ((KioskActivity) getActivity()).renewTiming();
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            if (edtRole.getText().toString().trim().length() > 0) {
                                fromRole();
                            }
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        edtRole.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                ((KioskActivity) getActivity()).renewTiming();
                if (s.length() > 0) {
                    txtNextRole.setVisibility(View.VISIBLE);
                } else {
                    txtNextRole.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        edtCompany = view.findViewById(R.id.edtCompany);
        // The company Next button submits through verifyFields directly instead of advancing to
        // another card.
        txtNextCompany = view.findViewById(R.id.txtNextEmpresa);
        txtNextCompany.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        verifyFields();
                    }
                }
        );
        edtCompany.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                ((KioskActivity) getActivity()).renewTiming();
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            // Unlike the other fields, company submits first and closes the
                            // keyboard afterwards.
                            if (edtCompany.getText().toString().trim().length() > 0) {
                                verifyFields();
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(0, 0);
                            }
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        edtCompany.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                ((KioskActivity) getActivity()).renewTiming();
                if (s.length() > 0) {
                    txtNextCompany.setVisibility(View.VISIBLE);
                } else {
                    txtNextCompany.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        imgPasswordVisibility.setOnClickListener(mPasswordVisibleClickListener);
        // The name field gets focus and the keyboard is forced open, so typing can start on the
        // first card without a tap.
        edtName.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        // Cached for clearViews() when getView() is no longer available.
        this.view = view;
        // If the view is rebuilt while the wizard is on the last card, the card to show is chosen
        // again from the current flags. Company comes back if profile fields are allowed;
        // otherwise step falls back to password, or to email when passwords are blocked as well.
        if (step == COMPANY) {
            if (!tool.isBlockProfile()) {
                cardName.setVisibility(View.GONE);
                cardEmail.setVisibility(View.GONE);
                cardPassword.setVisibility(View.GONE);
                cardRole.setVisibility(View.GONE);
                cardCompany.setVisibility(View.VISIBLE);
                edtCompany.requestFocus();
            } else if (!tool.isBlockPassword()) {
                step = PASSWORD;
                cardName.setVisibility(View.GONE);
                cardEmail.setVisibility(View.GONE);
                cardCompany.setVisibility(View.GONE);
                cardRole.setVisibility(View.GONE);
                cardPassword.setVisibility(View.VISIBLE);
                edtPassword.requestFocus();
            } else {
                step = EMAIL;
                cardName.setVisibility(View.GONE);
                cardPassword.setVisibility(View.GONE);
                cardCompany.setVisibility(View.GONE);
                cardRole.setVisibility(View.GONE);
                cardEmail.setVisibility(View.VISIBLE);
                edtEmail.requestFocus();
            }
        }
    }

    /**
     * Walks the view tree depth-first, emptying every EditText and removing its error; other leaf
     * views are skipped.
     */
    private void clearViews(ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View v = view.getChildAt(i);
            if (v instanceof EditText) {
                ((EditText) v).setText("");
                ((EditText) v).setError(null);
            } else if (v instanceof ViewGroup) {
                clearViews((ViewGroup) v);
            }
        }
    }

    /**
     * Looks up the six EditTexts again from getView() instead of using the fields, and returns
     * without doing anything if no view is attached. Values go into the JSON exactly as typed,
     * untrimmed.
     */
    private void verifyFields() {
        View view = getView();
        if (view == null) return;
        EditText edtName = (EditText) view.findViewById(R.id.edtName);
        EditText edtUsername = (EditText) view.findViewById(R.id.edtUsername);
        EditText edtEmail = (EditText) view.findViewById(R.id.edtEmail);
        EditText edtPassword = (EditText) view.findViewById(R.id.edtPassword);
        EditText edtRole = (EditText) view.findViewById(R.id.edtRole);
        EditText edtCompany = (EditText) view.findViewById(R.id.edtCompany);
        String name = edtName.getText().toString();
        String username = edtUsername.getText().toString();
        String email = edtEmail.getText().toString();
        String password = edtPassword.getText().toString();
        String role = edtRole.getText().toString();
        String company = edtCompany.getText().toString();
        // The length rule applies only when passwords are enabled: "ab" (length 2) sets an error
        // and focuses the field, and nothing is sent. With passwords blocked, the password
        // property carries whatever text the hidden field holds.
        if (!tool.isBlockPassword() && password.length() < 3) {
            edtPassword.setError(getString(R.string.errPasswordTooShort));
            edtPassword.requestFocus();
        } else {
            // Keys are name, username, email, password, role and company, each a string, even for
            // cards that were skipped.
            JsonObject registration = new JsonObject();
            registration.addProperty("name", name);
            registration.addProperty("username", username);
            registration.addProperty("email", email);
            registration.addProperty("password", password);
            registration.addProperty("role", role);
            registration.addProperty("company", company);
            if (onRegistrationListener != null) {
                onRegistrationListener.onRegistered(registration);
            }
        }
    }

    public void setClearViews() {
        this.clearViews = true;
    }

    /**
     * Clears every input from the live view, or from the cached one if the fragment has no view.
     * It then shows only the name card, focuses it and resets step to NAME, so the next pass
     * starts from the beginning.
     */
    public void clearViews() {
        if (getView() != null) {
            clearViews((ViewGroup) getView());
        } else if (view != null) {
            clearViews((ViewGroup) view);
        }
        cardName.setVisibility(View.VISIBLE);
        cardUsername.setVisibility(View.GONE);
        cardEmail.setVisibility(View.GONE);
        cardPassword.setVisibility(View.GONE);
        cardRole.setVisibility(View.GONE);
        cardCompany.setVisibility(View.GONE);
        edtName.requestFocus();
        step = NAME;
    }

    /**
     * Always returns true, so the host treats back as handled. While the activity's lockScreen is
     * set, back does nothing at all. On the first card it wipes the form and asks the activity to
     * load the ModeSelector screen; on any later card it renews timing and steps back one card.
     */
    @Override
    public boolean onBackPressed() {
        // The activity field may not be set yet when back arrives, so it is filled in from
        // getActivity() on first use.
        if (activity == null) activity = (KioskActivity) getActivity();
        if (activity.lockScreen) return true;
        if (step == NAME) {
            clearViews();
            activity.loadFragment(KioskActivity.Screen.ModeSelector, KioskActivity.Screen.Registration);
        } else {
            ((KioskActivity) getActivity()).renewTiming();
            rollbackStep();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home button behaves exactly like the device back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public OnRegistrationListener getOnRegistrationListener() {
        return onRegistrationListener;
    }


    public void setOnRegistrationListener(OnRegistrationListener onRegistrationListener) {
        this.onRegistrationListener = onRegistrationListener;
    }

    /**
     * Implemented by whoever consumes a finished registration. It is called once per successful
     * verifyFields, with the six-property JSON object.
     */
    public interface OnRegistrationListener {
        void onRegistered(JsonObject registration);
    }
}
