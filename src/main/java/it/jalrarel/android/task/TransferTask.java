/*
 * Fetches one transfer from the eMule web interface through HttpManager and gathers it into an
 * EMuleContext with template info, interface language strings, the parsed MyInfo status and the
 * category list. onPostExecute then sends that context out as a local broadcast. op drives the
 * work: it loads language strings from assets only while the context has none, parses MyInfo with
 * those strings, and reads categories from the transfer's catBox HTML, which SaveCategories then
 * writes to a JSON file on a separate task. A static flag makes a run that starts while another is
 * marked running return null, and a context passed in keeps its cached strings and categories
 * between runs.
 */
package it.jalrarel.android.task;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import it.jalrarel.android.Constants;
import it.jalrarel.android.HttpManager;
import it.jalrarel.android.Utility;
import it.jalrarel.android.bean.Category;
import it.jalrarel.android.bean.EMuleContext;
import it.jalrarel.android.bean.MyInfo;
import it.jalrarel.android.bean.SparseStringArrayParcelable;
import it.jalrarel.android.bean.emule.Transfer;
import it.jalrarel.android.dialog.ProgressDialogFragment;
import it.jalrarel.android.exception.HttpManagerNotInitializedException;
import it.jalrarel.android.exception.LanguageNotFoundException;
import it.jalrarel.android.exception.SessionExpiredException;
import it.jalrarel.android.exception.TemplateNotValidException;
import it.jalrarel.android.exception.TemplateOutdatedException;
import it.jalrarel.android.exception.TimeoutExpiredException;
import it.jalrarel.android.exception.VersionNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.htmlcleaner.BaseToken;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class TransferTask extends EMuleAsyncTask<Integer, EMuleContext> {

    /**
     * Shared by every instance. op sets it when it starts its work and only onPostExecute clears
     * it, so while it is true a new op call returns null without touching the context.
     */
    protected static boolean sIsRunning = false;

    /**
     * Group 3 holds the category id, which may be negative, as in "cat=-1".
     */
    private static final Pattern CAT_ID_PATTERN = Pattern.compile("(cat)(=)(-?[\\d.]+)");
    /**
     * Each match is one run of characters between '#' marks, so parseMyInfo walks the response one
     * section at a time.
     */
    private static final Pattern NOJSON_PATTERN = Pattern.compile("[^#]+");
    private static final Pattern MYINFO_PATTERN = Pattern.compile("([\\w\\x20:]+)[:]{1}[\\s]{1}([\\w\\d\\x20.:,/]+)");

    /**
     * Carries results from one run to the next: language strings and categories already stored
     * here are reused rather than rebuilt.
     */
    private EMuleContext mEMuleContext;

    public TransferTask(Context context, ProgressDialogFragment progressDialog) {
        super(context, progressDialog);

        mEMuleContext = new EMuleContext();
    }

    /**
     * A null eMuleContext is accepted; op creates a fresh one in that case.
     */
    public TransferTask(Context context, EMuleContext eMuleContext, ProgressDialogFragment progressDialog) {
        super(context, progressDialog);

        mEMuleContext = eMuleContext;
    }

    @Override
    protected void onPostExecute(EMuleContext result) {
        // The flag is cleared here rather than in op, so it stays set until the result has been
        // delivered.
        sIsRunning = false;

        final Intent updateIntent = new Intent(Constants.Extra.UPDATE_RECEIVER_ACTION);
        // A null result, which op returns when the flag was already set, reaches receivers as
        // ERROR_GENERIC instead of a context.
        if (result == null) {
            updateIntent.putExtra(Constants.Extra.ERROR, Constants.Code.ERROR_GENERIC);
        } else {
            updateIntent.putExtra(Constants.Extra.CONTEXT, result);
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(updateIntent);
    }

    @Override
    protected EMuleContext op(Integer... params) throws IOException, TimeoutExpiredException, TemplateNotValidException,
            VersionNotSupportedException, TemplateOutdatedException, SessionExpiredException,
            HttpManagerNotInitializedException {
        EMuleContext result = null;
        // Only a run that finds the flag clear does any work; any other run skips the block and
        // returns null.
        if (!sIsRunning) {
            sIsRunning = true;
            HttpManager manager = HttpManager.getInstance();

            // params[0] is the only parameter read, and it goes straight to getTransfer.
            final Transfer t = manager.getTransfer(params[0]);

            if (mEMuleContext == null) {
                mEMuleContext = new EMuleContext();
            }

            mEMuleContext.setTransfer(t);
            mEMuleContext.setTemplateInfo(manager.getTemplateInfo());

            try {
                // Strings are built once per context. If building fails, LanguageNotFoundException
                // also skips the MyInfo step and leaves the strings null, so the next run tries
                // again.
                if (mEMuleContext.getLanguageStrings() == null) {
                    mEMuleContext.setLanguageStrings(this.buildLanguageStrings(t.getVersionCheck()));
                }
                final String myInfo = manager.getMyInfo();
                // MyInfo is parsed only when the manager returns content for it. parseMyInfo can
                // still return null, which replaces any earlier MyInfo in the context.
                if (myInfo != null) {
                    mEMuleContext.setMyInfo(parseMyInfo(myInfo, mEMuleContext.getLanguageStrings()));
                }
            } catch (LanguageNotFoundException e) {
            }

            // Each run resets the selected category, even when the categories themselves are
            // reused.
            mEMuleContext.setCurrentCategory(Constants.CategoryCode.NO_CATEGORY);

            // Categories are parsed and saved only while the context has none. A null catBox
            // leaves them null and the saved ones as they were, so the next run tries again.
            if (mEMuleContext.getCategories() == null) {
                // ed2k is false here, so no category id is filtered out.
                final Category[] categories = this.getCategories(t.getCatBox(), false);
                mEMuleContext.setCategories(categories);

                // Only a non-null array is persisted. The empty array that getCategories returns
                // on a parse error is still saved.
                if (categories != null)
                    new SaveCategories().execute(categories);
            }

            result = mEMuleContext;
        }

        return result;
    }

    private SparseStringArrayParcelable buildLanguageStrings(String versionCheck) throws LanguageNotFoundException {
        if (versionCheck == null) {
            throw new LanguageNotFoundException("Version not found");
        }
        // The LCID is whatever follows the last '=': "v=123" gives "123". With no '=', lastIndexOf
        // gives -1, so the whole string is used.
        String lcid = versionCheck.substring(versionCheck.lastIndexOf("=") + 1);

        BufferedReader reader = null;
        String language = null;
        AssetManager assets = mContext.getAssets();
        try {
            reader = new BufferedReader(new InputStreamReader(assets.open(Constants.FileName.LCID)));
            String line = reader.readLine();
            String[] data;
            while (line != null) {
                data = line.split("=");
                // The first line whose key equals the LCID wins, and the rest of the file is not
                // read.
                if (data[0].equals(lcid)) {
                    //Format: lcid=language
                    language = data[1];
                    break;
                }
                line = reader.readLine();
            }
        } catch (IOException e) {
            throw new LanguageNotFoundException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    //Nothing to do
                }
            }
        }

        // A missing LCID ends the whole build, so callers never get partial strings from an
        // unknown language.
        if (language == null) {
            throw new LanguageNotFoundException("LCID not found");
        }

        // Each wanted id is seeded with an empty string. strings.get(id) != null below then means
        // the id is wanted, and an id with no line in the file keeps "" rather than null.
        final SparseStringArrayParcelable strings = new SparseStringArrayParcelable();
        for (Integer string : Constants.Configuration.LANGUAGE_STRING_ID_USED) {
            strings.put(string, "");
        }

        //Format: id Description
        try {
            final String name = "lang/" + language + ".properties";
            // Language files are read as UTF-16, unlike the LCID asset, which uses the platform
            // default charset.
            reader = new BufferedReader(new InputStreamReader(assets.open(name), "UTF16"));

            int stringCount = 0;
            String line = reader.readLine();

            while (line != null) {
                if ((line.length() > 0) && (Character.isDigit(line.charAt(0)))) {
                    final int space = line.indexOf(' ');
                    // Only lines whose first space is at index 3 or later are taken, so the
                    // numeric key has at least three characters. "261 Label" gives id 261 and text
                    // "Label", while "12 x" is skipped.
                    if (space >= 3) {
                        final Integer id = Integer.parseInt(line.substring(0, space));
                        if (strings.get(id) != null) {
                            strings.put(id, line.substring(space + 1));
                            stringCount++;
                            // Reading stops once as many strings have been stored as there are
                            // wanted ids, which saves scanning the rest of the file.
                            if (stringCount >= Constants.Configuration.LANGUAGE_STRING_ID_USED.length) {
                                //Found
                                break;
                            }
                        }
                    }
                }

                line = reader.readLine();
            }
        } catch (IOException e) {
            throw new LanguageNotFoundException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    //Nothing to do
                }
            }
        }

        return strings;
    }

    private Category[] getCategories(String catBox, boolean ed2k) {
        // Null means no catBox was delivered. op then leaves the context's categories null, unlike
        // the empty array returned on parse errors.
        if (catBox == null) {
            return null;
        }

        Category[] result = new Category[]{};
        final StringReader reader = new StringReader(catBox);

        final String XPATH_CATEGORIES_ID = "//a";

        final HtmlCleaner htmlCleaner = new HtmlCleaner();

        try {
            final TagNode root = htmlCleaner.clean(reader);
            final Object[] anchors = root.evaluateXPath(XPATH_CATEGORIES_ID);

            //Max number of categories, the max length
            Category[] cats = new Category[anchors.length];

            int catCount = 0;

            for (int i = 0; i < anchors.length; i++) {
                final TagNode anchor = (TagNode) anchors[i];

                //<a><div><div>1</div><div>TEST#2</div></div></a>
                //Categories are inside another div

                //Let's take the content of the internal div with two div-childs
                final List<? extends BaseToken> divs = anchor.getAllChildren();
                // Anchors with no children, or whose first child has fewer than two children, are
                // skipped. The second grandchild is cast to ContentNode and its text becomes the
                // category name.
                if (divs.size() == 0) {
                    continue;
                }
                final TagNode divg = (TagNode) divs.get(0);

                final List<? extends BaseToken> divc = divg.getAllChildren();
                if (divc.size() < 2) {
                    continue;
                }
                final ContentNode catNode = (ContentNode) divc.get(1);

                final String href = StringEscapeUtils.unescapeHtml(anchor.getAttributeByName("href"));

                // find takes the first "cat=" in the unescaped href, so "a?x=1&amp;cat=-1" gives
                // id -1.
                final Matcher matcher = CAT_ID_PATTERN.matcher(href);
                // Anchors whose href has no cat= id are dropped without using a slot.
                if (matcher.find()) {
                    final int id = Integer.parseInt(matcher.group(3));
                    // With ed2k set, ALL and every id below UNCATEGORIZED are dropped, while
                    // UNCATEGORIZED and positive ids are kept.
                    if (ed2k) {
                        //Do not add ed2k servers category (all links)
                        //All
                        if (id == Constants.CategoryCode.ALL) {
                            continue;
                        }
                        if (id < Constants.CategoryCode.UNCATEGORIZED) {
                            //Servers categories
                            continue;
                        }
                    }

                    // Unescaped &nbsp; becomes char 160, which trim() does not strip. Turning it
                    // into a plain space first makes "&nbsp;Music&nbsp;" come out as "Music".
                    final Category cat = new Category(id, StringEscapeUtils.unescapeHtml(catNode.getContent())
                            .replace(String.valueOf((char) 160), String.valueOf(' ')).trim());
                    // catCount grows only for kept anchors, so it never exceeds cats.length.
                    cats[catCount++] = cat;
                }
            }

            //Final our category list
            result = new Category[catCount];
            // Copying the first catCount entries drops the unused null slots: five anchors with
            // three matches give an array of length three.
            System.arraycopy(cats, 0, result, 0, catCount);
        } catch (IOException e) {
            // A cleaning or XPath failure returns the empty array set before the try, not null, so
            // op still stores and saves it.
            return result;
        } catch (XPatherException e) {
            return result;
        } finally {
            // StringReader.close declares no IOException, so it needs no try of its own in
            // finally.
            reader.close();
        }

        return result;
    }

    private MyInfo parseMyInfo(String myInfoContent, SparseArray<String> languageStrings) {
        Matcher m = NOJSON_PATTERN.matcher(myInfoContent);

        try {
            String myInfoLine = null;
            boolean inNojson = false;
            boolean inMyInfoLog = false;
            // Tokens are scanned in order. The NOJSON marker and the MYINFO marker each set a
            // flag, and the first other token seen once both are set becomes the MyInfo line.
            while (m.find()) {
                String token = m.group();
                if (token.equals(Constants.Template.SECTION_NOJSON)) {
                    inNojson = true;
                    continue;
                }
                if (token.equals(Constants.Template.SECTION_MYINFO)) {
                    inMyInfoLog = true;
                    continue;
                }
                if (token.equals(Constants.Template.SECTION_NOJSON)) {
                    break;
                }
                if (inNojson && inMyInfoLog) {
                    myInfoLine = token;
                    break;
                }
            }
            // Without a MyInfo section, no MyInfo object is built at all.
            if (myInfoLine == null) {
                return null;
            }

            m = MYINFO_PATTERN.matcher(myInfoLine);

            final MyInfo info = new MyInfo();

            // Fields are matched in a fixed order. Each check consumes a match only when its label
            // fits, so a missing field is skipped and the same match is tried against the next
            // label. Labels such as id 261 and the IP:port label recur, and position alone decides
            // whether a value goes to the ed2k network, the ed2k server, the Kad network or the
            // web interface. An id with no translation looks up as "", which never equals a
            // non-empty label.
            boolean found = m.find();

            if (found && m.group(1).equalsIgnoreCase(languageStrings.get(261))) {
                info.getEd2kNetwork().setStatus(m.group(2));
                found = m.find();
            }
            // Two language strings joined by ':' form one label, which serves the ed2k network,
            // ed2k server and Kad IP lines alike.
            final String ipPort = languageStrings.get(201) + ":" + languageStrings.get(340);
            if (found && m.group(1).equalsIgnoreCase(ipPort)) {
                info.getEd2kNetwork().setIP(m.group(2));
                found = m.find();
            }
            if (found && m.group(1).equalsIgnoreCase(languageStrings.get(773))) {
                info.getEd2kNetwork().setID(m.group(2));
                found = m.find();
            }
            if (found && m.group(1).equalsIgnoreCase(languageStrings.get(354))) {
                info.getEd2kServer().setName(m.group(2));
                found = m.find();
            }
            if (found && m.group(1).equalsIgnoreCase(languageStrings.get(202))) {
                info.getEd2kServer().setDescription(m.group(2));
                found = m.find();
            }
            if (found && m.group(1).equalsIgnoreCase(ipPort)) {
                info.getEd2kServer().setIP(m.group(2));
                found = m.find();
            }
            if (found && m.group(1).equalsIgnoreCase(languageStrings.get(1059))) {
                info.getEd2kServer().setVersion(m.group(2));
                found = m.find();
            }
            if (found && m.group(1).equalsIgnoreCase(languageStrings.get(487))) {
                info.getEd2kServer().setUsers(m.group(2));
                found = m.find();
            }
            if (found && m.group(1).equalsIgnoreCase(languageStrings.get(421))) {
                info.getEd2kServer().setFiles(m.group(2));
                found = m.find();
            }
            if (found && m.group(1).equalsIgnoreCase(languageStrings.get(298))) {
                info.getEd2kServer().setConnection(m.group(2));
                found = m.find();
            }
            if (found && m.group(1).equalsIgnoreCase(languageStrings.get(261))) {
                info.getKadNetwork().setStatus(m.group(2));
                found = m.find();
            }
            // The UDP status label is the plain status string prefixed by "UDP ".
            if (found && m.group(1).equalsIgnoreCase("UDP " + languageStrings.get(261))) {
                info.getKadNetwork().setUdpStatus(m.group(2));
                found = m.find();
            }
            if (found && m.group(1).equalsIgnoreCase(ipPort)) {
                info.getKadNetwork().setIP(m.group(2));
                found = m.find();
            }
            if (found && m.group(1).equalsIgnoreCase(languageStrings.get(773))) {
                info.getKadNetwork().setID(m.group(2));
                found = m.find();
            }
            if (found && m.group(1).equalsIgnoreCase(languageStrings.get(261))) {
                info.getWebInterface().setStatus(m.group(2));
                found = m.find();
            }
            if (found && m.group(1).equalsIgnoreCase(languageStrings.get(861))) {
                // The last field does not advance the matcher, since nothing is read after it.
                info.getWebInterface().setUrl(m.group(2));
            }
            return info;
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Writes the category array as JSON into the app's files directory on its own AsyncTask, and
     * ignores a write failure.
     */
    private class SaveCategories extends AsyncTask<Category[], Void, Void> {

        @Override
        protected Void doInBackground(Category[]... params) {
            try {
                final File file = new File(mContext.getFilesDir(), Constants.FileName.CATEGORIES);
                Utility.saveJsonFile(params[0], file);
            } catch (IOException e) {
                //no categories restorable...
            }
            return null;
        }
    }
}
