/*
 * Shows the two leaderboard dialogs for one online toplist: a score-entry dialog when a finished
 * score would place on the list, and a dialog listing the list's entries. All network work goes
 * through ScoreSubmitter on AsyncTasks. The background step makes the request, and onPostExecute
 * does the UI work on the main thread. withToplist stores each fetch in recentToplist.
 * showSubmitDialog reuses that cached list, while showToplist fetches it again every time. A
 * successful submit opens the toplist with the returned identifier highlighted, and a failed one
 * shows an alert. submitDialog and toplistDialog hold the open dialogs, so showing a new one first
 * dismisses the old one.
 */
package se.valranor.pinball.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import se.valranor.pinball.lib.ScoreSubmitter;
import se.valranor.pinball.lib.ScoreSubmitter.Toplist;
import se.valranor.pinball.lib.ScoreSubmitter.ToplistEntry;
import se.valranor.pinball.lib.ScoreSubmitter.ToplistException;

public class Leaderboard {

    private Context context;
    private Dialog submitDialog;
    private ScoreSubmitter scoreSubmitter;
    private Dialog toplistDialog;
    /**
     * Set only in withToplist's onPostExecute. It is null before the first fetch finishes and
     * after a failed fetch, so the next showSubmitDialog fetches again.
     */
    ScoreSubmitter.Toplist recentToplist;
    private AsyncTask<Void, Void, ScoreSubmitter.SubmitResult> scoreTask;
    private AsyncTask<Void, Void, ScoreSubmitter.Toplist> toplistFetcherTask;
    private String displayName;
    private String toplistCategory;
    
	/**
	 * Category and toplist name go only to ScoreSubmitter; displayName is used only as the prefix
	 * of the toplist dialog title.
	 */
	public Leaderboard(Context ctx, String displayName, String category, String toplistName) {
		this.context = ctx;
		this.displayName = displayName;
		this.toplistCategory = category;
		this.scoreSubmitter = new ScoreSubmitter(toplistCategory, toplistName);
	}
	
	public void showSubmitDialog(long score) {
		if (submitDialog != null)
			submitDialog.dismiss();

		// A cached list is not refreshed here, so placement is judged against whatever list was
		// fetched last, which may be stale.
		if (recentToplist == null) {
			withToplist(new Runnable() {
				public void run() {
					showSubmitDialogWithToplistInfo(score, recentToplist);	
				}
			});
		} else {
			showSubmitDialogWithToplistInfo(score, recentToplist);
		}
	}

	/**
	 * Returns without showing anything when the fetch failed (toplist null) or when the score
	 * would fall below the list.
	 */
	private void showSubmitDialogWithToplistInfo(long score,
			Toplist toplist) {
		if (toplist == null)
			return;

		// The place is one plus the number of entries with a strictly higher score, so a tie takes
		// the tied entry's place. For example, with entries 900, 500, 500 and a score of 500, only
		// 900 is higher, giving place 2.
		long place = 1;
		for (ToplistEntry e: toplist.entries) {
			if (score < e.score) {
				place++;
			}
		}
		
		// For example, with maxSize 10 and ten entries all higher than the score, place is 11,
		// which is greater than 10, so no dialog is shown.
		if (place > toplist.maxSize) {
			return;
		}
		
		// Proceed to show dialog.
		submitDialog = new Dialog(context, R.style.OverlayDialog);
		submitDialog.setContentView(R.layout.submit_score);
		submitDialog.setCancelable(true);
		
		// Prefills the name saved by the last submit under the same preferences key.
		SharedPreferences settings = context.getSharedPreferences(Pinball.PREFS_NAME, Context.MODE_PRIVATE);
		String lastUsedName = settings.getString("toplist-user-name", null);
		if (lastUsedName != null) {
			((TextView)submitDialog.findViewById(R.id.nameField)).setText(lastUsedName);
		}

		TextView textSubTitle = (TextView)submitDialog.findViewById(R.id.finished_subtitle);
		textSubTitle.setText(String.format(Locale.US, "You're on the Top-%d list!", toplist.maxSize));
		
		TextView textPlace = (TextView)submitDialog.findViewById(R.id.finished_place);
		textPlace.setText(String.format(Locale.US, "%d", place));

		TextView textScore = (TextView)submitDialog.findViewById(R.id.finished_score);
		textScore.setText(String.format(Locale.US, "%d", score));

		final EditText nameField = (EditText)submitDialog.findViewById(R.id.nameField);
		nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_DONE || 
		        		(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
		        {
		        	// Hide soft keyboard
		        	InputMethodManager imm = (InputMethodManager)context.getSystemService(
		        			Context.INPUT_METHOD_SERVICE);
		        	if (imm != null)
		        		imm.hideSoftInputFromWindow(nameField.getApplicationWindowToken(), 
		        				InputMethodManager.HIDE_NOT_ALWAYS);
		        }
		        // Returning false lets the editor's default action still run after the keyboard is
		        // hidden.
		        return false;
		    }
		});

		
		Button back = (Button) submitDialog.findViewById(R.id.finished_ButtonBack);
		back.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View arg0) {
				submitDialog.dismiss();
				submitDialog = null;
			}
		});

		Button submit = (Button) submitDialog.findViewById(R.id.finished_ButtonSubmit);
		submit.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View arg0) {
				TextView nameView = (TextView)submitDialog.findViewById(R.id.nameField);
				// The name is saved with commit, which writes synchronously, before the network
				// submit starts, so the next dialog is prefilled even if the submit fails.
				nameView.setEnabled(false);
				String name = nameView.getText().toString();
				SharedPreferences settings = context.getSharedPreferences(Pinball.PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("toplist-user-name", name);
				editor.commit();
				submitDialog.dismiss();
				submitDialog = null;
				submitScore(submitDialog, name, score);
			}
		});
		submit.requestFocus();
		
		submitDialog.show();
	}

	/**
	 * Sends the name and the score as a decimal string in the background. A non-null identifier in
	 * the result means the score was accepted and is passed to showToplist for highlighting;
	 * otherwise result.error is shown in an alert.
	 */
	void submitScore(final Dialog dialog, final CharSequence name, final long score) {  
		scoreTask = new AsyncTask<Void, Void, ScoreSubmitter.SubmitResult>() {
			@Override protected ScoreSubmitter.SubmitResult doInBackground(Void... arg0) {
				return scoreSubmitter.submit(context, name.toString(), String.valueOf(score));
			}
	
			@Override protected void onPostExecute(final ScoreSubmitter.SubmitResult result) {
				if (result.identifier != null) {
					showToplist(result.identifier);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("Failed to submit score: " + result.error).setNeutralButton("Ok", null);
					AlertDialog alert = builder.create();
					alert.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
					alert.show();
				}
			}
		};
		scoreTask.execute((Void)null);
	}

	/**
	 * Fetch errors are caught, logged and turned into null, and cb runs in every completed case,
	 * so callbacks must handle a null recentToplist. Each call replaces toplistFetcherTask, so
	 * cancelAsyncTasks reaches only the latest fetch.
	 */
	void withToplist(final Runnable cb) {
		toplistFetcherTask = new AsyncTask<Void, Void, ScoreSubmitter.Toplist>() {
			@Override protected ScoreSubmitter.Toplist doInBackground(Void... arg0) {
				ScoreSubmitter.Toplist toplist;
				try {
					toplist = scoreSubmitter.toplist(context);
				} catch (ToplistException e) {
					Log.e("nena/pinball", "Failed to fetch toplist: " + e);
					e.printStackTrace();
					toplist = null;
				}
				return toplist;
			}
	
			@Override protected void onPostExecute(final ScoreSubmitter.Toplist newToplist) {
				recentToplist = newToplist;
				cb.run();
			}
		};
		toplistFetcherTask.execute((Void)null);
	}

	public void showToplist(final Integer highlight) {
		if (toplistDialog != null)
			toplistDialog.dismiss();
		// The dialog is shown right away with its layout defaults and filled in only when the
		// fetch completes.
		toplistDialog = createToplistDialog();

		withToplist(new Runnable() {
			public void run() {
				fillToplistEntries(highlight, recentToplist);
			}
		});
	}
	
	private Dialog createToplistDialog() {
		toplistDialog = new Dialog(context, R.style.OverlayDialog);
		toplistDialog.setContentView(R.layout.leaderboard);
		toplistDialog.setCancelable(true);
		
		Button back = (Button) toplistDialog.findViewById(R.id.toplist_ButtonDismiss);
		back.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View arg0) {
				toplistDialog.dismiss();
			}
		});
		toplistDialog.findViewById(R.id.toplist_ButtonDismiss).requestFocus();

		toplistDialog.show();
		
		return toplistDialog;
	}
	
	/**
	 * Handles three cases. With no list, the title reads "<connect failed>". With maxSize -1, the
	 * title shows the list's error text. Otherwise the title and entries are filled and the dialog
	 * is shown again.
	 */
	private void fillToplistEntries(final Integer highlight, final Toplist toplist) {
		if (toplist == null) {
			TextView text = (TextView) toplistDialog.findViewById(R.id.toplist_title);
			text.setText("<connect failed>");
		} else if (toplist.maxSize == -1) {
			TextView text = (TextView) toplistDialog.findViewById(R.id.toplist_title);
			text.setText(toplist.error);
		} else {
			ListView lv = (ListView) toplistDialog.findViewById(R.id.toplist);
			TextView text = (TextView) toplistDialog.findViewById(R.id.toplist_title);
			text.setText(String.format(displayName + " Top-%d", toplist.maxSize));
			
			// Prepare the list adapter
			ListAdapter adapter = new ArrayAdapter<ToplistEntry>(context, R.layout.leaderboard_item, R.id.leaderboard_item_name, toplist.entries) {
			    @Override
			    public View getView(int position, View convertView, ViewGroup parent) {
			    	// A new row is inflated on every call, without reusing convertView. The rank
			    	// is position plus one, padded to two characters, so position 6 shows " 7.".
			    	View view = View.inflate(context,R.layout.leaderboard_item,null) ;
			    	ToplistEntry entry = toplist.entries.get(position);
			    	
			    	TextView rank = (TextView)view.findViewById(R.id.leaderboard_item_rank);
			    	rank.setText(String.format(Locale.US, "%2d.", position + 1));
			    	
					TextView name = (TextView)view.findViewById(R.id.leaderboard_item_name);
					name.setText(entry.name);
					TextView score = (TextView)view.findViewById(R.id.leaderboard_item_score);
					score.setText(String.format("%10d", toplist.entries.get(position).score));
					
					// Only the entry whose identifier matches the highlight, normally the score
					// just submitted, gets the highlighted style on its name and score.
					if (highlight != null && entry.identifier == highlight) {
						name.setTextAppearance(context, R.style.highlighted);
						score.setTextAppearance(context, R.style.highlighted);
					}
					return view;
			    }		
			};
			
			// Fill & display the dialog
			lv.setAdapter(adapter);
			// Scrolls the list to the first entry that matches the highlight.
			if (highlight != null) {
				ArrayList<ScoreSubmitter.ToplistEntry> entries = toplist.entries;
				for (int i = 0; i < entries.size(); i++) {
					if (entries.get(i).identifier == highlight) {
						lv.setSelection(i);
						break;
					}
				}				
			}
			toplistDialog.findViewById(R.id.toplist_ButtonDismiss).requestFocus();
			toplistDialog.show();
		}
	}

	/**
	 * Cancelling the fetch keeps its onPostExecute from running, so recentToplist stays as it was
	 * and the pending callback is skipped. A score submit already in progress is not cancelled.
	 */
	public void cancelAsyncTasks() {
		if (toplistFetcherTask != null) {
			toplistFetcherTask.cancel(true);
		}
	}
}
