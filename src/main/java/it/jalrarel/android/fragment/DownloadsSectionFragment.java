/*
 * Shows the eMule download list held in the shared EMuleContext, filtered by the category picked
 * in a spinner, and sends download operations to the server through HttpManager in background
 * tasks. refreshContent is the entry point: it stores the context, turns a pending category id
 * into a spinner index, builds the spinner once, filters the transfer list and passes it to
 * refreshDownloadList, which rebuilds the adapter and the click handlers. On phones a long click
 * starts a contextual action mode; its items become DoOpTask runs, or for cancel a confirmation
 * dialog whose answer comes back through onDialogResult. A tap loads fresh details through
 * PreLoadDownloadDetails, into an inline pane on tablets or into DownloadDetailsActivity
 * otherwise. mCurrentCategory and mLastOrder survive recreation through the saved state, and
 * mJustRefreshed makes the spinner ignore its next callback after a rebuild.
 */
package it.jalrarel.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.jalrarel.android.Constants;
import it.jalrarel.android.HttpManager;
import it.jalrarel.android.R;
import it.jalrarel.android.Utility;
import it.jalrarel.android.activity.DownloadDetailsActivity;
import it.jalrarel.android.activity.EMuleActivity;
import it.jalrarel.android.adapter.DownloadInfoAdapter;
import it.jalrarel.android.bean.Category;
import it.jalrarel.android.bean.EMuleContext;
import it.jalrarel.android.bean.emule.DownloadInfo;
import it.jalrarel.android.bean.emule.Transfer;
import it.jalrarel.android.dialog.AddED2KLinkDialogFragment;
import it.jalrarel.android.dialog.AlertDialogFragment;
import it.jalrarel.android.dialog.ChangePriorityDialogFragment;
import it.jalrarel.android.dialog.ProgressDialogFragment;
import it.jalrarel.android.exception.HttpManagerNotInitializedException;
import it.jalrarel.android.exception.SessionExpiredException;
import it.jalrarel.android.exception.TemplateNotValidException;
import it.jalrarel.android.exception.TemplateOutdatedException;
import it.jalrarel.android.exception.TimeoutExpiredException;
import it.jalrarel.android.exception.VersionNotSupportedException;
import it.jalrarel.android.task.AddED2KLinkTask;
import it.jalrarel.android.task.EMuleAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Acts as the category spinner's listener and as the callback of the multi-selection action mode
 * it starts on long click.
 */
public class DownloadsSectionFragment extends EMuleFragment implements AdapterView.OnItemSelectedListener, ActionMode.Callback {

	/**
	 * Index into mEMuleContext.getCategories(), not a category id. The refresh paths check it
	 * against the array length before use; onItemSelected sets it straight from the spinner
	 * position.
	 */
	private int mCurrentCategory = 0;
	private DownloadInfoAdapter mDownloadInfoAdapter;
	/**
	 * Zero means no sort has been chosen. Otherwise the absolute value is a Constants.ListOrder
	 * code and the sign is the direction: negative means the last sort ran with asc true.
	 * refreshDownloadList rebuilds the same comparator from it after each refresh.
	 */
	private int mLastOrder;
	/**
	 * When true, the next spinner callback clears it and returns without acting. It is set when
	 * the spinner is first built and when state is restored, so the selection that follows does
	 * not override mCurrentCategory.
	 */
	private boolean mJustRefreshed;
	/**
	 * Non-null only while the contextual selection mode is open; a tap then toggles selection
	 * instead of opening details.
	 */
	private ActionMode mActionMode = null;
	/**
	 * Taken from the hosting EMuleActivity in onCreateView and handed to every task, which dismiss
	 * it when they finish.
	 */
	private ProgressDialogFragment mProgressDialog;
	
	// Called when the action mode is created; startActionMode() was called
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Inflate a menu resource providing context menu items
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.download_selection, menu);
		return true;
	}

	// Called each time the action mode is shown. Always called after onCreateActionMode, but
	// may be called multiple times if the mode is invalidated.
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		SupportMenuItem pause = (SupportMenuItem) menu.findItem(R.id.action_pause);
		SupportMenuItem stop = (SupportMenuItem) menu.findItem(R.id.action_stop);
		SupportMenuItem resume = (SupportMenuItem) menu.findItem(R.id.action_resume);
		
		// Every action starts enabled and shown, and each selected state can only switch actions
		// off, so the effects add up. Example: one downloading and one stopped selection disables
		// resume and stop, leaving only pause. A complete download disables all three, and a state
		// matching none of the tests changes nothing.
		pause.setEnabled(true);
		pause.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		stop.setEnabled(true);
		stop.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		resume.setEnabled(true);
		resume.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		List<String> selection = mDownloadInfoAdapter.getSelectionState();
		for (String s : selection) {
		    if (s.equals(Constants.DownloadProperty.STATUS_DOWNLOADING) || s.equals(Constants.DownloadProperty.STATUS_WAITING)) {
		    	resume.setEnabled(false);
		    	resume.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		    } else if (s.equals(Constants.DownloadProperty.STATUS_STOPPED)) {
		    	stop.setEnabled(false);
		    	stop.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		    } else if (s.equals(Constants.DownloadProperty.STATUS_PAUSED)) {
		    	pause.setEnabled(false);
		    	pause.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		    } else if (s.equals(Constants.DownloadProperty.STATUS_COMPLETE)) {
		    	pause.setEnabled(false);
		    	pause.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		    	stop.setEnabled(false);
		    	stop.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		    	resume.setEnabled(false);
		    	resume.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		    }
		}
		return true;
	}

	// Called when the user selects a contextual menu item
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Without an adapter there is no selection to act on, so the click is swallowed.
		if (mDownloadInfoAdapter == null) {
			return true;
		}
		
		String op = null;
		// Item ids other than these four leave op null, and the method ends by returning false.
		switch (item.getItemId()) {
			case R.id.action_resume:
				op = Constants.Operation.RESUME;
				break;
			case R.id.action_pause:
				op = Constants.Operation.PAUSE;
				break;
			case R.id.action_stop:
				op = Constants.Operation.STOP;
				break;
			case R.id.action_cancel:
				op = Constants.Operation.CANCEL;
				break;
		}
		
		List<String> selection = mDownloadInfoAdapter.getSelectionHash();
		// An empty selection closes the mode without sending anything.
		if (selection.size() == 0) {
			//nothing to do
			mode.finish();
			return false;
		}
		
		if (op != null) {
			// Cancel is confirmed first. The bundle with the operation and the hash array returns
			// through onDialogResult under REQUEST_OPERATION, and the mode stays open until that
			// answer arrives.
			if (op.equals(Constants.Operation.CANCEL)) {
				Bundle params = new Bundle();
				params.putString(Constants.Extra.OPERATION, op);
				params.putStringArray(Constants.Extra.FILE_HASH_ARRAY, Utility.castArray(selection.toArray(), String.class));
				AlertDialogFragment adf = AlertDialogFragment.newInstance(getString(R.string.cancel), getString(R.string.are_you_sure), getString(R.string.ok), getString(R.string.cancel), params);
				adf.setTargetFragment(this, Constants.Code.REQUEST_OPERATION);
				adf.show(getFragmentManager(), Constants.FragmentTag.ALERT_DIALOG_OPERATION);
			} else {
				// Each row is an operation and a hash; pausing two downloads gives [[pause, h1],
				// [pause, h2]], and DoOpTask sends h1 without reading a result, then h2 with one.
				String[][] parameters = new String[selection.size()][2];
	    		for (int i=0; i< selection.size(); i++) {
	    			parameters[i][0] = op;
	    			parameters[i][1] = selection.get(i);
	    		}
				new DoOpTask(getActivity(), mProgressDialog, mode).execute(parameters);
				return true;
			}
		}
		return false;
	}

	// Called when the user exits the action mode
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Resetting the field makes taps open details again; clearing the adapter selection
		// removes the highlight.
		mActionMode = null;
		if (mDownloadInfoAdapter != null) {
			mDownloadInfoAdapter.clearSelection();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_emule_downloads, container, false);
		// With saved state, mJustRefreshed is set so the restored spinner's first callback does
		// not override the restored category index.
		if (savedInstanceState != null) {
			mCurrentCategory = savedInstanceState.getInt(Constants.Extra.CURRENT_CATEGORY, 0);
			mLastOrder = savedInstanceState.getInt(Constants.Extra.LIST_ORDER);
			mJustRefreshed = true;
		}
		// The cast requires the host activity to be an EMuleActivity; the same dialog is shared by
		// every task started here.
		mProgressDialog = ((EMuleActivity) getActivity()).progressDialog;
		setHasOptionsMenu(true);
		
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// With no context there is nothing to render yet, so an update for this tab is
		// requested instead.
		if (mEMuleContext == null) {
		    Intent updateIntent = new Intent(Constants.Extra.UPDATE_RECEIVER_ACTION);
		    updateIntent.putExtra(Constants.Extra.CURRENT_TAB_POSITION, Constants.Configuration.DOWNLOADS_TAB_POSITION);
		    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateIntent);
		} else {
			// A context kept from an earlier refresh is rendered again straight away.
			refreshContent(mEMuleContext);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(Constants.Extra.CURRENT_CATEGORY, mCurrentCategory);
		outState.putInt(Constants.Extra.LIST_ORDER, mLastOrder);
	}
	
	@Override
	public void onDialogResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			// REQUEST_OPERATION with RESULT_OK runs an operation. A file_hash extra means a single
			// download from the details pane; otherwise a file_hash_array extra is required.
			// REQUEST_ADD_LINK is the add-link dialog.
			if (requestCode == Constants.Code.REQUEST_OPERATION && resultCode == Constants.Code.RESULT_OK) {
				if (data.hasExtra(Constants.Extra.FILE_HASH)) {
					String[] parameters = {data.getStringExtra(Constants.Extra.OPERATION), data.getStringExtra(Constants.Extra.FILE_HASH)};
					new DoOpTask(getActivity(), mProgressDialog, mActionMode).execute(new String[][]{parameters});
				} else {
					String[] hashes = data.getStringArrayExtra(Constants.Extra.FILE_HASH_ARRAY);
					String op = data.getStringExtra(Constants.Extra.OPERATION);
					// Same row layout as in onActionItemClicked: one row per hash, each carrying
					// the same operation.
					String[][] parameters = new String[hashes.length][2];
					for (int i=0; i<hashes.length; i++) {
						parameters[i][0] = op;
						parameters[i][1] = hashes[i];
					}
					new DoOpTask(getActivity(), mProgressDialog, mActionMode).execute(parameters);
				}
			} else if (requestCode == Constants.Code.REQUEST_ADD_LINK) {
				// The link and the category picked in the add-link dialog go to AddED2KLinkTask
				// together.
				String link = data.getStringExtra(Constants.Extra.ED2K_LINK);
				Category c = data.getParcelableExtra(Constants.Extra.CURRENT_CATEGORY);
				new AddED2KLinkTask(getActivity(), mProgressDialog, c).execute(link);
			}
		}
	}

	/**
	 * Used by DoOpTask and TransferCategoryUpdateTask with a freshly fetched list; a null list
	 * leaves the display as it is. The fetched list is only shown and is not stored back in
	 * mEMuleContext.
	 */
	private void refreshDownloadListCurrentCategory(List<DownloadInfo> downloadInfo) {
		if (downloadInfo != null) {
			// As in refreshContent, without categories or with a stored index past their end, and
			// for a null filter result, the whole list is shown.
			List<DownloadInfo> downloadsFiltered = null;
			if (mEMuleContext.getCategories() != null && mEMuleContext.getCategories().length > mCurrentCategory)
				downloadsFiltered = filterByCategory(downloadInfo, mEMuleContext.getCategories()[mCurrentCategory]);
			if (downloadsFiltered != null) {
				refreshDownloadList(downloadsFiltered);
			} else {
				refreshDownloadList(downloadInfo);
			}
		}
	}
	
	private void refreshDownloadList(final List<DownloadInfo> downloadInfo) {
		// On tablets the details pane goes back to the placeholder layout at full height, since
		// the rebuilt list has no selected row. PreLoadDownloadDetails uses that height to tell
		// which layout is in the pane.
		if (getResources().getBoolean(R.bool.isTablet)) {
			RelativeLayout downloadStatus = (RelativeLayout) getActivity().findViewById(R.id.download_status);
			if (downloadStatus != null) {
				downloadStatus.removeAllViews();
				downloadStatus.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				View.inflate(getActivity(), R.layout.no_download, downloadStatus);
			}
		}
		ListView main = (ListView) getActivity().findViewById(R.id.fragment_emule_downloads_list);
		if (downloadInfo != null) {
			// Entries that are null or lack a file hash are removed in place, with i stepped back
			// so the element that slides into the gap is still checked. Example: removing index 2
			// moves index 3 down to 2, and i comes back to 2. For the ALL category the list passed
			// in is the context's own transfer list, so that list is changed as well.
			for (int i=0; i< downloadInfo.size(); i++) {
				DownloadInfo info = downloadInfo.get(i);
				if (info == null || info.getFilehash() == null || info.getFilehash().length() == 0) {
					downloadInfo.remove(i--);
				}
			}
			
			// A new adapter is built on every refresh, so any earlier selection in the list is
			// dropped.
			mDownloadInfoAdapter = new DownloadInfoAdapter(getActivity(), R.layout.download_row, downloadInfo);
    		if (mLastOrder != 0) {
    			// Replays the last sort: a stored -NAME becomes NAME with asc true, and a stored
    			// NAME becomes NAME with asc false.
    			mDownloadInfoAdapter.sort(new DownloadInfoComparator(Math.abs(mLastOrder), mLastOrder < 0));
    		}
    		main.setAdapter(mDownloadInfoAdapter);
    		main.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					DownloadInfoAdapter dia = (DownloadInfoAdapter)parent.getAdapter();
					// In selection mode a tap toggles the row; an empty selection closes the mode,
					// otherwise invalidate makes onPrepareActionMode recompute the enabled
					// actions.
					if (mActionMode != null) {
		                // Add or remove selection for this item while we're in selection mode
						dia.setSelection(position);
						if (dia.getSelection().isEmpty()) {
							mActionMode.finish();
						} else {
							mActionMode.invalidate();
						}
		            } else {
		            	// Outside selection mode the row is highlighted and fresh data for its
		            	// hash is fetched before the details are shown.
		            	dia.setSelected(position);
		            	new PreLoadDownloadDetails(getActivity(), mProgressDialog, mActionMode).execute(downloadInfo.get(position).getFilehash());
		            }
				}
    			
    		});
    		// Captured because inside the anonymous listener this refers to the listener, while
    		// startSupportActionMode needs the fragment as its callback.
    		final DownloadsSectionFragment fragment = this;
    		main.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    			public boolean onItemLongClick(
    					AdapterView<?> parent, View view, int position,
    					long id) {
    				// Selection mode starts only on phones and only when it is not already open;
    				// otherwise the long click is not consumed.
    				if (mActionMode == null && !getResources().getBoolean(R.bool.isTablet)) {
    					DownloadInfoAdapter dia = (DownloadInfoAdapter)parent.getAdapter();
    					dia.setSelection(position);
    					// Start the action mode
    					mActionMode = ((ActionBarActivity)getActivity()).startSupportActionMode(fragment);
    					return true;
    				} else {
    					return false;
    				}
    			}
    		});
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.download_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_order_by_name:
				if (mDownloadInfoAdapter != null) {
					// Choosing the same order twice flips the direction. Example for NAME: with
					// mLastOrder 0, o is false and mLastOrder becomes NAME; the next tap gives o
					// true and -NAME; a third tap sees -NAME, which is not NAME, so o is false
					// again. The other four cases below work the same way.
					boolean o = mLastOrder == Constants.ListOrder.NAME;
					mDownloadInfoAdapter.sort(new DownloadInfoComparator(Constants.ListOrder.NAME, o));
					mLastOrder = o ? -Constants.ListOrder.NAME : Constants.ListOrder.NAME;
				}
				break;
			case R.id.action_order_by_size:
				if (mDownloadInfoAdapter != null) {
					boolean o = mLastOrder == Constants.ListOrder.SIZE;
					mDownloadInfoAdapter.sort(new DownloadInfoComparator(Constants.ListOrder.SIZE, o));
					mLastOrder = o ? -Constants.ListOrder.SIZE : Constants.ListOrder.SIZE;
				}
				break;
			case R.id.action_order_by_state:
				if (mDownloadInfoAdapter != null) {
					boolean o = mLastOrder == Constants.ListOrder.STATE;
					mDownloadInfoAdapter.sort(new DownloadInfoComparator(Constants.ListOrder.STATE, o));
					mLastOrder = o ? -Constants.ListOrder.STATE : Constants.ListOrder.STATE;
				}
				break;
			case R.id.action_order_by_progress:
				if (mDownloadInfoAdapter != null) {
					boolean o = mLastOrder == Constants.ListOrder.PROGRESS;
					mDownloadInfoAdapter.sort(new DownloadInfoComparator(Constants.ListOrder.PROGRESS, o));
					mLastOrder = o ? -Constants.ListOrder.PROGRESS : Constants.ListOrder.PROGRESS;
				}
				break;
			case R.id.action_order_by_speed:
				if (mDownloadInfoAdapter != null) {
					boolean o = mLastOrder == Constants.ListOrder.SPEED;
					mDownloadInfoAdapter.sort(new DownloadInfoComparator(Constants.ListOrder.SPEED, o));
					mLastOrder = o ? -Constants.ListOrder.SPEED : Constants.ListOrder.SPEED;
				}
				break;
			case R.id.action_addlink:
				// The categories and the transfers come with the first update.
				if (mEMuleContext == null)
					return false;
				// The dialog receives the category array so the user can choose where the link
				// goes; its result returns under REQUEST_ADD_LINK.
				AddED2KLinkDialogFragment addED2KLinkDialogFragment = AddED2KLinkDialogFragment.newInstance(mEMuleContext.getCategories(), null);
				addED2KLinkDialogFragment.setTargetFragment(this, Constants.Code.REQUEST_ADD_LINK);
				addED2KLinkDialogFragment.show(getFragmentManager(), Constants.FragmentTag.ALERT_DIALOG_ADD_LINK);
				return false;
			case R.id.action_clearCompleted:
				if (mEMuleContext == null)
					return false;
				// The task receives the context itself so it can put the new transfer list into it
				// before broadcasting it.
				new ClearCompletedTask(getActivity(), mEMuleContext, mProgressDialog).execute();
				return false;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void refreshContent(EMuleContext eMuleContext) {
		// Stored even when there is no view yet, so onStart can render it once the view exists.
		mEMuleContext = eMuleContext;
		
		if (getView() != null) {
			// The category spinner lives in the activity's layout, not in this fragment's view.
			RelativeLayout catLayout = (RelativeLayout)getActivity().findViewById(R.id.category_choice);
			Spinner spnCategory = (Spinner) catLayout.findViewById(R.id.spnCategory);
			
			if (eMuleContext.getCategories() != null) {
				// NO_CATEGORY means no category is pending. A pending id is mapped to its index once and
				// the marker reset, so later refreshes keep the user's own choice. An id that
				// matches nothing leaves mCurrentCategory unchanged.
				if (eMuleContext.getCurrentCategory() != Constants.CategoryCode.NO_CATEGORY) {
					for (int i=0; i<eMuleContext.getCategories().length; i++) {
						Category c = eMuleContext.getCategories()[i];
						if (c.getId() == eMuleContext.getCurrentCategory()) {
							mCurrentCategory = i;
							break;
						}
					}
					eMuleContext.setCurrentCategory(Constants.CategoryCode.NO_CATEGORY);
				}
				// The spinner is built only when it has no adapter; later refreshes leave its
				// entries and selection as they are.
				if (spnCategory.getAdapter() == null) {
					Utility.buildCategorySpinner(catLayout.getContext(), spnCategory, this, eMuleContext.getCategories(), mCurrentCategory);
					mJustRefreshed = true;
				}
			}
			if (eMuleContext.getTransfer() != null) {
				List<DownloadInfo> d = eMuleContext.getTransfer().getTransferDown();
				if (d != null) {
					// Same fallbacks as refreshDownloadListCurrentCategory: the whole list is
					// shown without categories, with an index past their end, or when filtering
					// returns null.
					if (eMuleContext.getCategories() != null && eMuleContext.getCategories().length > mCurrentCategory) {
						List<DownloadInfo>	transferDown = filterByCategory(d, eMuleContext.getCategories()[mCurrentCategory]);
						if (transferDown == null) {
							transferDown = d;
						}
						refreshDownloadList(transferDown);
					} else {
						refreshDownloadList(d);
					}
	    		}
				
			}
			
			// Runs after every refresh that reached a view, whether or not transfer data came with
			// it.
			stopRefreshing();
		}
	}
	
	/**
	 * Returns null in two cases: when the server template is older than version 4, and for an id
	 * that matches no branch. The refresh paths then show the unfiltered list, while
	 * onItemSelected asks the server for that category instead. The else-if order matters, since
	 * any id not above VIDEO is caught by the first test.
	 */
	private List<DownloadInfo> filterByCategory(List<DownloadInfo> downloadInfo, Category category) {
		List<DownloadInfo> downloadsFiltered = null;
		if (mEMuleContext.getTemplateInfo() == null || mEMuleContext.getTemplateInfo().getTmplVersion() >= 4) {
			// A null category or ALL passes the input list through as the same object.
			if (category == null || category.getId() == Constants.CategoryCode.ALL) {
				downloadsFiltered = downloadInfo;
			} else {
				downloadsFiltered = new ArrayList<DownloadInfo>();
				// These ids match on file type, comparing the type text with the category name
				// without regard to case.
				if (category.getId() <= Constants.CategoryCode.VIDEO) {
					for (DownloadInfo d : downloadInfo) {
						if (d != null && d.getFileType() != null && d.getFileType().equalsIgnoreCase(category.getName())) {
							downloadsFiltered.add(d);
						}
					}
				} else if (category.getId() == Constants.CategoryCode.PAUSED) {
					for (DownloadInfo d : downloadInfo) {
						// The paused category also takes stopped downloads.
						if (d != null && d.getDownState() != null && (d.getDownState().equalsIgnoreCase(Constants.DownloadProperty.STATUS_PAUSED) || d.getDownState().equalsIgnoreCase(Constants.DownloadProperty.STATUS_STOPPED))) {
							downloadsFiltered.add(d);
						}
					}
				} else if (category.getId() == Constants.CategoryCode.ERRONEOUS) {
					for (DownloadInfo d : downloadInfo) {
						if (d != null && d.getDownState() != null && d.getDownState().equalsIgnoreCase(Constants.DownloadProperty.STATUS_ERROR)) {
							downloadsFiltered.add(d);
						}
					}
				} else if (category.getId() == Constants.CategoryCode.COMPLETED) {
					for (DownloadInfo d : downloadInfo) {
						if (d != null && d.getDownState() != null && d.getDownState().equalsIgnoreCase(Constants.DownloadProperty.STATUS_COMPLETE)) {
							downloadsFiltered.add(d);
						}
					}
				} else if (category.getId() == Constants.CategoryCode.INCOMPLETE) {
					for (DownloadInfo d : downloadInfo) {
						// Incomplete means any state other than complete, so errored downloads are
						// included, while entries with a null state are left out.
						if (d != null && d.getDownState() != null && !d.getDownState().equalsIgnoreCase(Constants.DownloadProperty.STATUS_COMPLETE)) {
							downloadsFiltered.add(d);
						}
					}
				} else if (category.getId() < Constants.CategoryCode.UNCATEGORIZED && category.getId() > Constants.CategoryCode.ERRONEOUS) {
					for (DownloadInfo d : downloadInfo) {
						if (d != null && d.getDownState() != null && d.getDownState().equalsIgnoreCase(category.getName())) {
							downloadsFiltered.add(d);
						}
					}
				} else if (category.getId() > 0 || category.getId() == Constants.CategoryCode.UNCATEGORIZED) {
					for (DownloadInfo d : downloadInfo) {
						if (d != null && d.getCategory() != null && d.getCategory().equalsIgnoreCase(category.getName())) {
							downloadsFiltered.add(d);
						}
					}
				} else {
					downloadsFiltered = null;
				}
			}
		}
		
		return downloadsFiltered;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Skips the callback that follows a spinner rebuild or a restore; see mJustRefreshed.
		if (mJustRefreshed) {
			mJustRefreshed = false;
			return;
		}
		
		if (mEMuleContext.getCategories() != null) {
			// Without a transfer list nothing changes, not even mCurrentCategory.
			if (mEMuleContext.getCategories()[pos] != null && mEMuleContext.getTransfer() != null) {
				mCurrentCategory = pos;
				if (mEMuleContext.getTransfer().getTransferDown() != null) {
					List<DownloadInfo> downloadsFiltered = filterByCategory(mEMuleContext.getTransfer().getTransferDown(), mEMuleContext.getCategories()[pos]);
					if (downloadsFiltered != null) {
						refreshDownloadList(downloadsFiltered);
					} else {
						// A null filter result means the list cannot be filtered here, so the
						// server is asked for this category's transfers. mCurrentCategory already
						// holds pos when the result is shown through
						// refreshDownloadListCurrentCategory.
						new TransferCategoryUpdateTask(getActivity(), mProgressDialog).execute(mEMuleContext.getCategories()[pos].getId());
					}
				} else {
					new TransferCategoryUpdateTask(getActivity(), mProgressDialog).execute(mEMuleContext.getCategories()[pos].getId());
				}
			}
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if (mJustRefreshed) {
			mJustRefreshed = false;
			return;
		}
		
		// Falls back to the ALL category; setSelection then leads to onItemSelected, which renders
		// it.
		if (mEMuleContext.getCategories() != null) {
			// There is no break, so if several categories have the ALL id the last one is selected.
			for (int i=0; i<mEMuleContext.getCategories().length; i++) {
				if (mEMuleContext.getCategories()[i].getId() == Constants.CategoryCode.ALL) {
					parent.setSelection(i);
				}
			}
		}
	}
	
	/**
	 * Fetches one download's current data with a REFRESH operation for its hash and shows it, or
	 * shows a toast when the hash is not in the returned list.
	 */
	class PreLoadDownloadDetails extends EMuleAsyncTask<String, Transfer> {

		/**
		 * Set in op on the worker thread and read later by onPostExecute and by the pane buttons,
		 * which all use the hash of the download this task loaded.
		 */
		String mFileHash;
		
		public PreLoadDownloadDetails(Context context, ProgressDialogFragment progressDialog, ActionMode actionMode) {
			super(context, progressDialog, actionMode);
		}

		@Override
		protected void onPostExecute(Transfer result) {
			boolean found = false;
			if (result != null && result.getTransferDown() != null) {
				for (DownloadInfo info : result.getTransferDown()) {
					if (info.getFilehash() != null && info.getFilehash().equals(mFileHash)) {
						found = true;
						RelativeLayout downloadStatus = (RelativeLayout) ((Activity)mContext).findViewById(R.id.download_status);
						// The pane height shows which layout it holds: refreshDownloadList leaves
						// the placeholder at MATCH_PARENT, and here it is replaced by the details
						// layout at WRAP_CONTENT. A pane already at WRAP_CONTENT keeps its views
						// and is only refilled.
						if (mContext.getResources().getBoolean(R.bool.isTablet) && downloadStatus != null) {
							ViewGroup.LayoutParams lp = downloadStatus.getLayoutParams();
							if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
								downloadStatus.removeAllViews();
								lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
								View.inflate(mContext, R.layout.download_status, downloadStatus);
							}
							refreshContent(info);
						} else {
							// Phones, or a tablet layout without the pane, open a separate
							// activity that gets the download as an extra.
							Intent i = new Intent(mContext, DownloadDetailsActivity.class);
							i.putExtra(Constants.Extra.DOWNLOAD_INFO, info);
							mContext.startActivity(i);
						}
						Utility.dismissDialog(mProgressDialog);
						break;
					}
				}
			}
			
			// A hash missing from the server's answer clears the list highlight, so no row appears
			// open.
			if (!found) {
				mDownloadInfoAdapter.clearSelection();
				Utility.dismissDialog(mProgressDialog);
				Toast toast = Toast.makeText(mContext, R.string.download_not_found, Toast.LENGTH_LONG);
				toast.show();
			}
		}

		@Override
		protected Transfer op(String... params) throws IOException,
				TimeoutExpiredException, TemplateNotValidException,
				TemplateOutdatedException, VersionNotSupportedException,
				SessionExpiredException, HttpManagerNotInitializedException {
			mFileHash = params[0];
			// The server's answer to REFRESH is the transfer list that onPostExecute searches for
			// the hash.
			return HttpManager.getInstance().doOp(Constants.Operation.REFRESH, params[0]);
		}
		
		/**
		 * Fills the inline tablet pane; it is separate from the fragment's own refreshContent.
		 */
		private void refreshContent(final DownloadInfo info) {
			View downloadStatus = ((Activity) mContext).findViewById(R.id.download_status);
			
			TextView txtInfo = (TextView) downloadStatus.findViewById(R.id.txtInfo);
			// HTML entities are decoded first, then the literal "<br_head>" marker is removed from
			// the text.
			txtInfo.setText(StringEscapeUtils.unescapeHtml(info.getFileInfo()).replaceAll("<br_head>", ""));
			TextView txtEd2kLink = (TextView) downloadStatus.findViewById(R.id.txtEd2kLink);
			txtEd2kLink.setText(info.getEd2k());
			txtEd2kLink.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// A long press copies the ed2k link to the clipboard under the label "ed2k".
					Utility.copyToClipboard(mContext, "ed2k", info.getEd2k());
					return true;
				}
			});
			ImageButton resume = (ImageButton) downloadStatus.findViewById(R.id.action_resume);
			ImageButton stop = (ImageButton) downloadStatus.findViewById(R.id.action_stop);
			ImageButton pause = (ImageButton) downloadStatus.findViewById(R.id.action_pause);
			ImageButton refresh = (ImageButton) downloadStatus.findViewById(R.id.action_refresh);
			ImageButton cancel = (ImageButton) downloadStatus.findViewById(R.id.action_cancel);
			ImageButton setPriority = (ImageButton) downloadStatus.findViewById(R.id.action_set_priority);
			
			// Resume, stop and pause run at once; only cancel below asks for confirmation.
			resume.setOnClickListener(new OpOnClickListener(Constants.Operation.RESUME));
			stop.setOnClickListener(new OpOnClickListener(Constants.Operation.STOP));
			pause.setOnClickListener(new OpOnClickListener(Constants.Operation.PAUSE));
			refresh.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Runs the same task again for the same hash, so the pane is refilled from
					// fresh data.
					new PreLoadDownloadDetails(mContext, mProgressDialog, mActionMode).execute(mFileHash);
				}
			});
			cancel.setOnClickListener(new OpOnClickListener(Constants.Operation.CANCEL, true));
			setPriority.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ChangePriorityDialogFragment cpd = new ChangePriorityDialogFragment();
					Bundle args = new Bundle();
					args.putString(Constants.Extra.FILE_HASH, mFileHash);
					cpd.setArguments(args);
					// Shares REQUEST_OPERATION with the confirmation dialogs, so onDialogResult
					// handles its answer the same way.
					cpd.setTargetFragment(DownloadsSectionFragment.this, Constants.Code.REQUEST_OPERATION);
					cpd.show(getFragmentManager(), Constants.FragmentTag.ALERT_DIALOG_CHANGE_PRIORITY);
				}
			});
			
			// Buttons follow the state; a state matching none of these tests leaves them as the
			// layout or the previous fill set them.
			if (info.getDownState().equals(Constants.DownloadProperty.STATUS_DOWNLOADING) || info.getDownState().equals(Constants.DownloadProperty.STATUS_WAITING)) {
				resume.setEnabled(false);
				pause.setEnabled(true);
				stop.setEnabled(true);
			} else if (info.getDownState().equals(Constants.DownloadProperty.STATUS_STOPPED)) {
				resume.setEnabled(true);
				pause.setEnabled(false);
				stop.setEnabled(false);
			} else if (info.getDownState().equals(Constants.DownloadProperty.STATUS_PAUSED)) {
				resume.setEnabled(true);
				stop.setEnabled(true);
				pause.setEnabled(false);
			} else if (info.getDownState().equals(Constants.DownloadProperty.STATUS_COMPLETE) || info.getDownState().equals(Constants.DownloadProperty.STATUS_ERROR)) {
				resume.setEnabled(false);
				pause.setEnabled(false);
				stop.setEnabled(false);
			}
		}
		
		/**
		 * Sends one operation for the download this task loaded, reading mFileHash when the button
		 * is clicked.
		 */
		class OpOnClickListener implements View.OnClickListener {
			private final String mOp;
			private final boolean mShowConfirmDialog;
			
			public OpOnClickListener(String op) {
				this(op, false);
			}
			
			public OpOnClickListener(String op, boolean showConfirmDialog) {
				mOp = op;
				mShowConfirmDialog = showConfirmDialog;
			}
			
			@Override
			public void onClick(View v) {
				// The confirmation bundle carries a single FILE_HASH, so onDialogResult takes its
				// single-download branch.
				if (mShowConfirmDialog) {
					Bundle params = new Bundle();
					params.putString(Constants.Extra.OPERATION, mOp);
					params.putString(Constants.Extra.FILE_HASH, mFileHash);
					AlertDialogFragment adf = AlertDialogFragment.newInstance(mContext.getString(R.string.cancel), mContext.getString(R.string.are_you_sure), mContext.getString(R.string.ok), mContext.getString(R.string.cancel), params);
					adf.setTargetFragment(DownloadsSectionFragment.this, Constants.Code.REQUEST_OPERATION);
					adf.show(getFragmentManager(), Constants.FragmentTag.ALERT_DIALOG_OPERATION);
				} else {
					String[] parameters = {mOp, mFileHash};
					new DoOpTask(mContext, mProgressDialog, mActionMode).execute(new String[][]{parameters});
				}
			}
			
		}
	}
	
	/**
	 * Runs each row of {operation, hash} against the server and shows the transfer list returned
	 * for the last one.
	 */
	class DoOpTask extends EMuleAsyncTask<String[], Transfer> {
		
		public DoOpTask(Context context, ProgressDialogFragment progressDialog, ActionMode actionMode) {
			super(context, progressDialog, actionMode);
		}
		
		@Override
		protected void onPostExecute(Transfer result) {
			if (result != null) {
				// The new list is filtered again with the current category before it is shown.
				refreshDownloadListCurrentCategory(result.getTransferDown());
			}
			// Closes the selection mode once the operations have finished.
			if (mActionMode != null) {
				mActionMode.finish();
			}
			Utility.dismissDialog(mProgressDialog);
		}

		@Override
		protected Transfer op(String[]... params) throws IOException,
				TimeoutExpiredException, TemplateNotValidException,
				VersionNotSupportedException, TemplateOutdatedException,
				SessionExpiredException, HttpManagerNotInitializedException {
			// Example with three rows: rows 0 and 1 go through doOpNoResult, and only row 2
			// through doOp, whose transfer list is returned.
			HttpManager httpManager = HttpManager.getInstance();
			// every operation but the last one is sent without reading back the transfer list
			if (params.length > 1) {
				for (int i=0; i<params.length-1; i++) {
					httpManager.doOpNoResult(params[i][0], params[i][1]);
				}
			}
			return httpManager.doOp(params[params.length - 1][0], params[params.length -1][1]);
		}
		
	}
	
	/**
	 * Fetches the transfer list for one category id; the fragment uses it when the list cannot be
	 * filtered locally.
	 */
	class TransferCategoryUpdateTask extends EMuleAsyncTask<Integer, Transfer> {
		
		public TransferCategoryUpdateTask(Context context, ProgressDialogFragment progressDialog) {
			super(context, progressDialog);
		}

		@Override
		protected void onPostExecute(Transfer result) {
			if (result != null) {
				refreshDownloadListCurrentCategory(result.getTransferDown());
			}
			Utility.dismissDialog(mProgressDialog);
		}

		@Override
		protected Transfer op(Integer... params) throws IOException,
				TimeoutExpiredException, TemplateNotValidException,
				VersionNotSupportedException, TemplateOutdatedException,
				SessionExpiredException, HttpManagerNotInitializedException {
			// Only the first id is used.
			return HttpManager.getInstance().getTransfer(params[0]);
		}

	}
	
	class ClearCompletedTask extends EMuleAsyncTask<Void, Transfer> {

		/**
		 * Shadows the fragment's field; the task updates this context and sends it out instead of
		 * rendering it.
		 */
		private final EMuleContext mEMuleContext;

		public ClearCompletedTask(Context context, EMuleContext eMuleContext, ProgressDialogFragment progressDialog) {
			super(context, progressDialog);
			mEMuleContext = eMuleContext;
		}

		@Override
		protected void onPostExecute(Transfer result) {
			// The result goes out as a local broadcast rather than straight to the list.
			Intent updateIntent = new Intent(Constants.Extra.UPDATE_RECEIVER_ACTION);
			if (result != null) {
				mEMuleContext.setTransfer(result);
				// Resetting the pending category keeps refreshContent from overriding the user's
				// chosen index when the broadcast context comes back.
				mEMuleContext.setCurrentCategory(Constants.CategoryCode.NO_CATEGORY);
				updateIntent.putExtra(Constants.Extra.CONTEXT, mEMuleContext);
			} else {
				// A failed clear sends ERROR_GENERIC instead of a context.
				updateIntent.putExtra(Constants.Extra.ERROR, Constants.Code.ERROR_GENERIC);
			}
		    LocalBroadcastManager.getInstance(mContext).sendBroadcast(updateIntent);
		}

		@Override
		protected Transfer op(Void... params) throws IOException,
				TimeoutExpiredException, TemplateNotValidException,
				VersionNotSupportedException, TemplateOutdatedException,
				SessionExpiredException, HttpManagerNotInitializedException {
			return HttpManager.getInstance().clearCompleted();
		}
	}
	
	class DownloadInfoComparator implements Comparator<DownloadInfo> {

		private final int mOrderBy;
		private final boolean mAsc;
		
		public DownloadInfoComparator(int orderedBy, boolean asc) {
			mOrderBy = orderedBy;
			mAsc = asc;
		}
		
		@Override
		public int compare(DownloadInfo lhs, DownloadInfo rhs) {
			int result = 0;
			
			// NAME and STATE negate their comparison while the other orders do not. So with asc
			// false, names and states keep the natural comparison order, while size, progress,
			// sources and speed are reversed.
			int m = mAsc ? 1 : -1;
			switch (mOrderBy) {
				case Constants.ListOrder.NAME:
					result = - m * lhs.getFname().compareToIgnoreCase(rhs.getFname());
					break;
				case Constants.ListOrder.STATE:
					result = - m * lhs.getDownState().compareToIgnoreCase(rhs.getDownState());
					break;
				case Constants.ListOrder.SIZE:
					String lsize = lhs.getSize();
					String rsize = rhs.getSize();
					// Size texts are turned into byte counts by Utility.toBytes before comparing.
					result = m * Utility.compareLong(Utility.toBytes(lsize), Utility.toBytes(rsize));
					break;
				case Constants.ListOrder.PROGRESS:
					// Progress is the completed part of the size on a scale of 100.
					int lprogress = Utility.getProgress(lhs.getSize(), lhs.getCompleted(), 100);
					int rprogress = Utility.getProgress(rhs.getSize(), rhs.getCompleted(), 100);
					result = m * Utility.compareInt(lprogress, rprogress);
					break;
				case Constants.ListOrder.SOURCES:
					// Only the number before the first "(" counts; "12(3)" gives 12.
					int lsources = Integer.parseInt(lhs.getSources().split("\\(")[0]);
					int rsources = Integer.parseInt(rhs.getSources().split("\\(")[0]);
					result = m * Utility.compareInt(lsources, rsources);
					break;
				case Constants.ListOrder.SPEED:
					float lspeed = 0;
					
					try {
						String s = lhs.getSpeed().trim();
						// A speed that NumberUtils does not accept as a number counts as zero, so
						// such entries sort with the idle ones.
						if (NumberUtils.isNumber(s)) {
							lspeed = Float.parseFloat(s);
						}
					} catch (Exception e) {
						// an unreadable speed counts as zero
					}
					
					float rspeed = 0;
					try {
						String s = rhs.getSpeed().trim();
						if (NumberUtils.isNumber(s)) {
							rspeed = Float.parseFloat(s);
						}
					} catch (Exception e) {
						// an unreadable speed counts as zero
					}
					
					result = m * Float.compare(lspeed, rspeed);
					break;
			}
			
			// For an order code matching no case, every pair compares as equal.
			return result;
		}

	}

}
