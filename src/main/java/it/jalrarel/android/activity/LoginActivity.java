/*
 * Runs the login screen. It fills server and port from shared preferences, restores previously
 * used servers from a JSON history file, and logs in when the connect button is pressed.
 * LoadHistoryTask starts at the end of onCreate and reads the file. After a successful login,
 * ConnectTask saves server, port and password to preferences and starts PreLoadTransferTask and
 * SaveHistoryTask. SaveHistoryTask waits on the load task through mLoadTask, so it reuses the
 * History object that the load produced. A first-run dialog, shown while a preference flag is
 * true, offers the help screen.
 */
package it.jalrarel.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;

import it.jalrarel.android.Constants;
import it.jalrarel.android.HttpManager;
import it.jalrarel.android.R;
import it.jalrarel.android.Tooltip;
import it.jalrarel.android.Utility;
import it.jalrarel.android.bean.History;
import it.jalrarel.android.bean.emule.Information;
import it.jalrarel.android.exception.SessionExpiredException;
import it.jalrarel.android.exception.TemplateNotValidException;
import it.jalrarel.android.exception.TemplateOutdatedException;
import it.jalrarel.android.exception.TimeoutExpiredException;
import it.jalrarel.android.exception.VersionNotSupportedException;
import it.jalrarel.android.task.EMuleAsyncTask;
import it.jalrarel.android.task.PreLoadTransferTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class LoginActivity extends ActionBarActivity {

    /**
     * Shared singleton used by ConnectTask to make the login call.
     */
    private HttpManager mHttpManager;
    /**
     * Kept so SaveHistoryTask can block on its result and reuse the loaded History instead of
     * reading the file again.
     */
    private AsyncTask<View, Void, History> mLoadTask;
    /**
     * Assigned by LoadHistoryTask in the background, and written to by SaveHistoryTask only after
     * mLoadTask.get() returns, so the assignment comes before the write.
     */
    private File mHistoryFile;
    /**
     * One Jackson factory serves both the parser in LoadHistoryTask and the serializer in
     * SaveHistoryTask, so the file is read and written in the same JSON form.
     */
    private static final JsonFactory JSON_FACTORY = new JacksonFactory();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final View mainView = findViewById(R.id.main_layout);
        Button btnConnect = (Button) findViewById(R.id.btnConnect);
        final EditText txtServer = (EditText) findViewById(R.id.txtServer);
        final EditText txtPort = (EditText) findViewById(R.id.txtPort);
        final EditText txtPassword = (EditText) findViewById(R.id.txtPassword);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String prefServer = prefs.getString(Constants.PreferenceKey.SERVER, null);
        String prefPort = prefs.getString(Constants.PreferenceKey.PORT, null);

        //password
        txtPassword.requestFocus();
        // Focus is requested for password, then port, then server, and the last request wins. With
        // no saved server, the server field ends up focused; with a saved server but no port, the
        // port field; with both saved, the password field. Each field's listener is attached after
        // its own initial request, so that first focus does not show a tooltip.
        txtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (txtPassword.getText().length() == 0) {
                        // The tooltip appears only while the field is still empty, so returning to
                        // a filled field shows nothing.
                        Tooltip t = new Tooltip(LoginActivity.this, mainView, getString(R.string.password_tooltip));
                        t.show(txtPassword);
                    }
                }
            }
        });

        //port
        if (prefPort != null) {
            txtPort.setText(prefPort);
        } else {
            txtPort.requestFocus();
        }
        txtPort.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (txtPort.getText().length() == 0) {
                        Tooltip t = new Tooltip(LoginActivity.this, mainView, getString(R.string.port_tooltip));
                        t.show(txtPort);
                    }
                }
            }
        });

        //server
        if (prefServer != null) {
            txtServer.setText(prefServer);
        } else {
            txtServer.requestFocus();
            // The server listener is not attached yet, so the tooltip for a missing saved server
            // has to be shown here directly.
            Tooltip t = new Tooltip(this, mainView, getString(R.string.server_tooltip));
            t.show(txtServer);
        }
        txtServer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (txtServer.getText().length() == 0) {
                        Tooltip t = new Tooltip(LoginActivity.this, mainView, getString(R.string.server_tooltip));
                        t.show(txtServer);
                    }
                }
            }
        });

        // The flag defaults to true, so the dialog keeps appearing until FirstRunDialog stores
        // false.
        boolean showDlg = prefs.getBoolean(Constants.PreferenceKey.SHOW_HELP, true);
        if (showDlg) {
            FirstRunDialog frd = new FirstRunDialog();
            frd.show(getSupportFragmentManager(), null);
        }

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks server, then port, then password, and stops at the first field that
                // Utility.hasText rejects; no task starts unless all three pass.
                if (!Utility.hasText(LoginActivity.this, txtServer)) return;
                if (!Utility.hasText(LoginActivity.this, txtPort)) return;
                if (!Utility.hasText(LoginActivity.this, txtPassword)) return;

                String server = txtServer.getText().toString();
                String port = txtPort.getText().toString();
                String password = txtPassword.getText().toString();

                // Values are passed as server, port, password, and ConnectTask.op reads them by
                // index in that order.
                new ConnectTask(LoginActivity.this).execute(server, port, password);
            }
        });

        mHttpManager = HttpManager.getInstance();

        // Started last, after the listeners exist. The three fields and the history list are
        // passed as varargs in the order doInBackground casts them.
        mLoadTask = new LoadHistoryTask()
                .execute(txtServer, txtPort, txtPassword, findViewById(R.id.lstHistory));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_help:
                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                result = true;
                break;
            default:
                // Unknown items go to the superclass so its default handling still runs.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Logs in through HttpManager and, on success, saves the connection and moves on to loading
     * transfers. The progress dialog it passes on or dismisses comes from EMuleAsyncTask.
     */
    class ConnectTask extends EMuleAsyncTask<String, Information> {

        private String server;
        private String port;
        private String password;

        public ConnectTask(Context context) {
            super(context);
        }

        @Override
        protected Information op(String... params) throws IOException, TimeoutExpiredException,
                TemplateNotValidException, VersionNotSupportedException, TemplateOutdatedException, SessionExpiredException {

            // Parameters are copied into fields because onPostExecute receives only the
            // Information result but still needs server, port and password to save them.
            server = params[0];
            port = params[1];
            password = params[2];

            return mHttpManager.login(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(Information result) {
            // A null result is treated as a failed login: only the inherited progress dialog is
            // dismissed and nothing is saved.
            if (result != null) {

                // On success, the progress dialog is handed to PreLoadTransferTask instead of
                // being dismissed here.
                new PreLoadTransferTask(LoginActivity.this, mProgressDialog).execute(Constants.CategoryCode.ALL);
                // Only server and port go to the history file; the password is kept only in
                // preferences.
                new SaveHistoryTask().execute(server, port);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(Constants.PreferenceKey.SERVER, server);
                editor.putString(Constants.PreferenceKey.PORT, port);
                editor.putString(Constants.PreferenceKey.PASSWORD, password);
                // commit writes synchronously, so the values are stored before the field is
                // cleared below.
                editor.commit();

                // Clears the task's copy of the password once it has been stored.
                password = null;

            } else {

                Utility.dismissDialog(mProgressDialog);
            }
        }
    }

    /**
     * Reads the saved server history off the main thread and then fills the history list. Clicking
     * a row copies that row's server and port into the form.
     */
    class LoadHistoryTask extends AsyncTask<View, Void, History> {

        private EditText txtServer;
        private EditText txtPort;
        private EditText txtPassword;
        private ListView lstHistory;

        @Override
        protected void onPostExecute(final History result) {
            super.onPostExecute(result);
            if (result != null) {
                // The list is looked up again here on the main thread instead of using the view
                // passed in.
                lstHistory = (ListView) findViewById(R.id.lstHistory);
                if (lstHistory != null) {
                    // The adapter gets its own copy, because SaveHistoryTask appends to the loaded
                    // list in the background after a login.
                    ArrayAdapter<History.ServerConf> adapter = new ArrayAdapter<History.ServerConf>(LoginActivity.this,
                            android.R.layout.simple_list_item_1,
                            new ArrayList<History.ServerConf>(result.getServerConfs()));
                    lstHistory.setAdapter(adapter);
                    lstHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Rows are looked up in the loaded list, not in the adapter's copy.
                            // SaveHistoryTask only appends at the end, so the positions shown in
                            // the list still match.
                            txtServer.setText(result.getServerConfs().get(position).getServer());
                            txtPort.setText(String.valueOf(result.getServerConfs().get(position).getPort()));
                            // History entries hold no password, so the password field is cleared
                            // and focused for typing.
                            txtPassword.setText("");
                            txtPassword.requestFocus();
                        }
                    });
                }
            }
        }

        /**
         * File.length returns 0 for a missing or empty file, so parsing is skipped in both cases.
         * Read and parse errors are caught. Whenever nothing was parsed, a new History is
         * returned, so this method never returns null.
         */
        @Override
        protected History doInBackground(View... params) {
            History history = null;
            try {

                JsonObjectParser parser = new JsonObjectParser(JSON_FACTORY);

                // The file reference is stored for SaveHistoryTask, which rewrites this same file.
                mHistoryFile = new File(getFilesDir(), Constants.FileName.HISTORY);
                if (mHistoryFile.length() > 0) {
                    history = parser.parseAndClose(
                            new FileInputStream(mHistoryFile), Charset.forName(Constants.Configuration.CHARSET), History.class);
                }

                // The views are kept in fields so onPostExecute, which runs on the main thread
                // after this returns, can reach them.
                txtServer = (EditText) params[0];
                txtPort = (EditText) params[1];
                txtPassword = (EditText) params[2];
                lstHistory = (ListView) params[3];

            } catch (FileNotFoundException e) {
                //do nothing
            } catch (IOException e) {
                //do nothing
            }

            if (history == null) {
                history = new History();
            }

            return history;
        }
    }

    /**
     * Adds the server and port just used to the history unless an entry already matches, then
     * rewrites the whole file.
     */
    private class SaveHistoryTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {

            try {
                // Blocks until LoadHistoryTask finishes, which also means mHistoryFile has been
                // assigned. The returned History is the same object the list's click handler
                // reads, so the new entry is appended to it.
                History history = mLoadTask.get();
                int intPort = Integer.parseInt(params[1]);
                boolean found = false;
                for (History.ServerConf s : history.getServerConfs()) {

                    // A match needs both the same server text and the same port: for example, host
                    // with 4711 and host with 4712 count as two separate entries.
                    if (s.getServer().equals(params[0]) && s.getPort() == intPort) {
                        found = true;
                        break;
                    }
                }

                // Nothing is written when the pair already exists, so repeated logins to one
                // server leave the file unchanged.
                if (!found) {
                    history.getServerConfs().add(new History.ServerConf(params[0], intPort));
                    // FileOutputStream truncates the file, so the fully serialized History
                    // replaces the old content.
                    OutputStream out = new FileOutputStream(mHistoryFile);
                    out.write(JSON_FACTORY.toByteArray(history));
                    out.close();
                }

            } catch (InterruptedException | ExecutionException | IOException e) {
                //do nothing
            }

            return null;
        }
    }

    /**
     * Shows the first-run help prompt. Its checkbox decides whether SHOW_HELP stays true, which
     * makes the prompt appear again on the next launch.
     */
    public static class FirstRunDialog extends DialogFragment {

        /**
         * Reset to false in onCreateDialog, so leaving the box unchecked stores false and the
         * dialog is not shown again.
         */
        private boolean mShowAgain;

        /**
         * Saves the choice, then dismisses only when the activity is not finishing and a dialog
         * exists.
         */
        private void close() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(Constants.PreferenceKey.SHOW_HELP, mShowAgain);
            editor.commit();

            if (!getActivity().isFinishing()) {
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        }

        @SuppressLint("InflateParams")
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            mShowAgain = false;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_firstrun, null);

            builder
                    .setView(view)
                    .setTitle(R.string.first_run_title)
                    .setPositiveButton(R.string.help, new DialogInterface.OnClickListener() {
                        // Saves the choice the same way close() does, then opens the help screen.
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(Constants.PreferenceKey.SHOW_HELP, mShowAgain);
                            editor.commit();
                            getDialog().dismiss();

                            Intent intent = new Intent(getActivity(), HelpActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            close();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            boolean consumed = false;
                            // Only a back-key event other than ACTION_DOWN closes the dialog, so
                            // one press closes it once; the down event is left unconsumed.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                                    close();
                                    consumed = true;
                                }
                            }
                            return consumed;
                        }
                    });


            AlertDialog dialog = builder.create();
            // Outside touches cannot cancel the dialog, so it closes only through the buttons or
            // the back key, and each of these saves the preference.
            dialog.setCanceledOnTouchOutside(false);
            CheckBox chbShowAgain = (CheckBox) view.findViewById(R.id.chbShowAgain);
            chbShowAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Updated on every click, so the box's last state is what gets saved.
                    mShowAgain = ((CheckBox) v).isChecked();
                }
            });

            // Keeps this fragment instance across configuration changes such as rotation.
            setRetainInstance(true);
            dialog.setInverseBackgroundForced(true);
            return dialog;
        }
    }
}
