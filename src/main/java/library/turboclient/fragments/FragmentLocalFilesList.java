/*
 * A retained Fragment that lists one local folder and lets the user browse, sort, select, open,
 * create, rename, cut, paste, delete, inspect and upload files. Every navigation, sort change,
 * refresh, bus event and file operation ends in getUpdateList(path).execute(). That task scans the
 * folder off the UI thread, then on the UI thread replaces currentFolder, the savedList
 * name-to-File map, the breadcrumb and the list adapter. Clicks and selections give back only
 * displayed names, and savedList maps each one to its File. A long-click starts MyActionMode for
 * the checked rows, and cut entries wait in filesToCut until the options-menu paste moves them
 * into currentFolder.
 */
package library.turboclient.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import library.turboclient.MyApp;
import library.turboclient.R;
import library.turboclient.activities.abstracts.AbstractHome;
import library.turboclient.android.adapter.AdapterDetailedList;
import library.turboclient.android.bus.ClientConnectedEvent;
import library.turboclient.android.bus.FileDownloadedEvent;
import library.turboclient.android.bus.UploadLocalFilesEvent;
import library.turboclient.android.view.MyProgressDialog;
import library.turboclient.fragments.dialog.EditTextDialog;
import library.turboclient.java.EnumProtocol;
import library.turboclient.utils.AlphanumComparator;
import library.turboclient.utils.CroutonHelper;
import library.turboclient.utils.FileHelper;
import library.turboclient.utils.PreferenceHelper;
import library.turboclient.utils.StringHelper;
import library.turboclient.utils.ThemeHelper;

import org.apache.commons.io.FileUtils;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Serves as the list's click and long-click listener, as the listener for both spinners, as the
 * target of EditTextDialog and as the pull-to-refresh listener.
 */
public class FragmentLocalFilesList extends Fragment implements
		AdapterView.OnItemSelectedListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
		EditTextDialog.EditDialogListener, PullToRefreshAttacher.OnRefreshListener {

	/**
	 * Comes from the hosting activity; registering the list view with it makes a pull call
	 * onRefreshStarted.
	 */
	private PullToRefreshAttacher mPullToRefreshAttacher;

    /**
     * Read once in onCreate and handed to every adapter built after a listing.
     */
    private boolean isDarkTheme;
    /**
     * Set by a long-click that checks a row and cleared in onDestroyActionMode; while set, a plain
     * click toggles a row's check instead of opening it.
     */
    private boolean inSelectionMode;

	/** maps the name of each listed local file to its {@link File} */
	private AbstractMap<String, File> savedList;
    /**
     * May be null when the layout has no breadcrumb spinner, so setBreadcrumbAdapter and
     * onCreateView check it first.
     */
    private Spinner breadcrumb;
	/**
	 * Static, so it is shared by every instance and outlives any one of them. It is assigned only
	 * after a listing succeeds, so it always names the directory on screen. While it is still
	 * empty, onActivityCreated starts from the SD card root.
	 */
	public static String currentFolder;

    /**
     * Filled by the cut action and emptied by paste; a non-empty list is what makes the paste menu
     * item visible.
     */
    private LinkedList<File> filesToCut;

	/**
	 * Null until the first listing finishes, which onActivityCreated uses to tell a fresh instance
	 * from a retained one; each successful listing replaces it with a new adapter.
	 */
	private AdapterDetailedList mAdapter;

    /**
     * Rebuilt by every successful listing; onCreateView attaches the last one, so a retained
     * instance shows its breadcrumb again after its view is recreated.
     */
    private ArrayAdapter<String> breadcrumAdapter;

	/**
	 * Non-null only while the contextual action bar is shown; MyActionMode.onDestroyActionMode
	 * resets it to null.
	 */
	private ActionMode mActionMode;

    private ListView mListView;

    /**
     * Set in onAttach, which runs before onCreate, so onCreate can already read the theme through
     * it.
     */
    private Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	mActivity = activity;
    }

	@Override
	public void onDetach() {
		super.onDetach();

		// Finishing the mode runs onDestroyActionMode, which clears the selection and the mode
		// field before the activity goes away.
		if (mActionMode != null)
			mActionMode.finish();
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		Log.d("A0A", "@FragmentLocalFilesList @onCreate");
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

        // The instance and its fields (adapter, savedList, filesToCut) survive configuration
        // changes; only the view is rebuilt.
        setRetainInstance(true);

        isDarkTheme = ThemeHelper.isDarkTheme(mActivity);

        savedList = new HashMap<String, File>();
        filesToCut = new LinkedList<File>();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("A0A", "@FragmentLocalFilesList @onCreateView");
        View v = inflater.inflate(R.layout.fragment_filetoupload, container, false);
        mListView = (ListView) v.findViewById(R.id.lista_file);

        mListView.setEmptyView(v.findViewById(android.R.id.empty));
        // On first creation mAdapter is still null and the listing task sets an adapter later; on
        // a retained instance this reattaches the existing listing.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        // The cast requires the host activity to be an AbstractHome.
        mPullToRefreshAttacher = ((AbstractHome) getActivity()).getPullToRefreshAttacher();
        mPullToRefreshAttacher.addRefreshableView(mListView, this);

        breadcrumb = (Spinner) v.findViewById(R.id.navigationBreadcrumb);
        Spinner sort = (Spinner) v.findViewById(R.id.sort_local);

        if (breadcrumb != null){
            breadcrumb.setAdapter(breadcrumAdapter);
            breadcrumb.setOnItemSelectedListener(this);
        }

        if (sort != null) {
            // The spinner positions 0 to 3 are the same sort ids that doInBackground and
            // onOptionsItemSelected use: name, modification date, size, type.
            String[] sorts = {getString(R.string.name), getString(R.string.modification_date), getString(R.string.size), getString(R.string.type)};
            ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, sorts);
            sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sort.setAdapter(sortAdapter);
            // The listener is attached after the stored id is selected, and onItemSelected reloads
            // only when the position differs from the stored id, so the initial selection causes
            // no extra listing.
            sort.setSelection(PreferenceHelper.getSortLocalId(mActivity));
            sort.setOnItemSelectedListener(this);
        }

        v.findViewById(R.id.navigationBreadcrumb).setVisibility(PreferenceHelper.getShowNavigationBreadcrumb(mActivity) ? View.VISIBLE : View.GONE);

        return v;
	}

    @Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		// Evaluated before anything else runs: only an instance that has never finished a listing
		// loads one, while a retained instance keeps what it shows.
		final boolean shouldUpdateList = (mAdapter == null);

		Log.d("A0A", "@FragmentLocalFilesList @onActivityCreated #shouldUpdateList = " + shouldUpdateList);

		super.onActivityCreated(savedInstanceState);
        if (shouldUpdateList) {
        	// The static folder survives even when the fragment itself is recreated, so the user
        	// returns to the last folder listed.
        	if (TextUtils.isEmpty(currentFolder)) {
        		getUpdateList(FileHelper.SD_CARD_ROOT).execute();
        	} else {
        		getUpdateList(currentFolder).execute();
        	}
        }
	}

	@Override
	public final void onResume() {
		Log.d("A0A", "@FragmentLocalFilesList @onResume");
		// Registered only while resumed; onPause unregisters, so bus events that arrive while the
		// fragment is paused are not delivered to it.
		EventBus.getDefault().register(this);

		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The text shown in the row is the key into savedList and into the adapter's checked set.
		final String name = ((AdapterDetailedList.ViewHolder) view.getTag()).label.getText().toString();

		if (inSelectionMode && mActionMode != null) {
			// The ".." row can be checked only at the root; elsewhere it is navigation, as the
			// home row always is.
			if ((!name.equals("..") || currentFolder.equals("/")) && !name.equals(getString(R.string.home))) {
				// invalidate makes onPrepareActionMode rebuild the title and menu; unchecking the
				// last row there finishes the mode.
				mAdapter.checkPosition(name);
				mActionMode.invalidate();
			}
		} else {

            // A mode still open while selection mode is off is closed before navigating away.
            if (mActionMode != null)
                mActionMode.finish();

			if (name.equals("..")) {
				vaiIndietro();
			} else if (name.equals(getString(R.string.home))) {
                getUpdateList(FileHelper.SD_CARD_ROOT).execute();
            } else {
				// Row labels are file names inside a single folder, so each one maps to exactly
				// one File.
				final File selectedFile = savedList.get(name);
				final String fileName = selectedFile.getName();
				final boolean canOpen = selectedFile.isDirectory();
                final String ext = FileHelper.getExtension(fileName);

				final Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);

				// Folders open as a new listing, names FileHelper accepts as text open as
				// text/plain, and anything else opens with the MIME type guessed from its
				// extension.
				if (canOpen) {
					getUpdateList(selectedFile.getAbsolutePath()).execute();
				} else if (FileHelper.canOpenAsText(fileName)) {
					intent.setDataAndType(Uri.fromFile(selectedFile), "text/plain");
					mActivity.startActivity(intent);
				} else {
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					String type = mime.getMimeTypeFromExtension(ext);
					intent.setDataAndType(Uri.fromFile(selectedFile), type);

					// When no activity accepts the guessed type, startActivity throws, and the
					// file is offered again as text/plain.
					try {
						mActivity.startActivity(intent);
					} catch (Exception e) {
						intent.setDataAndType(Uri.fromFile(selectedFile), "text/plain");
						mActivity.startActivity(intent);
					}
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean result = false;

		// Unlike onItemClick, which reads the ViewHolder tag, this reads the label view directly.
		String name = ((TextView) view.findViewById(R.id.label)).getText().toString();

		// The ".." and home rows never start a selection; returning true only for real entries
		// consumes the long-click so no plain click follows.
		if (!name.equals("..") && !name.equals(getString(R.string.home))) {
			result = true;
			mAdapter.checkPosition(name);

			// The first long-click creates the action mode and later ones only refresh its title
			// and menu.
			if (mActionMode == null) {
				mActionMode = mActivity.startActionMode(new MyActionMode());
            } else
                mActionMode.invalidate();

			inSelectionMode = true;
		}

		return result;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pairs with the registration in onResume.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus dispatches to public onEvent methods by parameter type. A downloaded file's path is
	 * listed as the folder that contains it, because the listing task climbs up to the nearest
	 * directory.
	 */
	public void onEvent(FileDownloadedEvent ev) {
		setLocalPath(ev.getFilePath());
	}

    public void onEvent (ClientConnectedEvent ev) {
        setLocalPath(ev.getDefaultLocalFolderPath());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The item may be missing from the menu, so it is null-checked; invalidateOptionsMenu
        // after cut or paste brings this method back into play.
        MenuItem paste = menu.findItem(R.id.im_paste_locale);

        if (paste !=null)
            paste.setVisible(filesToCut.size() > 0);

        super.onPrepareOptionsMenu(menu);
    }

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean executed = true;
        int sortId = PreferenceHelper.getSortLocalId(mActivity);

		int itemId = item.getItemId();

		if (itemId == R.id.im_create_local_folder) {
			// Both create dialogs target this fragment, so their OK button comes back through
			// onFinishEditDialog together with the action.
			EditTextDialog dialogFrag = EditTextDialog.newInstance(EditTextDialog.Actions.NewLocalFolder);
			dialogFrag.setTargetFragment(this, 0);
			dialogFrag.show(getFragmentManager().beginTransaction(), "dialog");
		} else if (itemId == R.id.im_create_local_file) {
			EditTextDialog dialog = EditTextDialog.newInstance(EditTextDialog.Actions.NewLocalFile);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager().beginTransaction(), "dialog");
		} else if (itemId == R.id.im_paste_locale) {
            // Each cut entry is moved into currentFolder without creating the destination. A
            // failed move is only logged and the loop goes on, and entries that are no longer a
            // file or a directory are skipped.
            Iterator<File> iterator = filesToCut.iterator();
            while (iterator.hasNext()) {
                File file = iterator.next();

                try {
                    if (file.isFile())
                        FileUtils.moveFileToDirectory(file, new File(currentFolder), false);
                    else if (file.isDirectory())
                        FileUtils.moveDirectoryToDirectory(file, new File(currentFolder), false);
                } catch (IOException e) {
                    Log.e("A0A", e.getMessage(), e);
                }
            }

            // The list is emptied even when some moves failed, and the paste item is hidden again.
            filesToCut.clear();
            mActivity.invalidateOptionsMenu();

            getUpdateList(currentFolder).execute();
		} else if (itemId == R.id.im_sortby_name) {
            // Each sort item stores its id and reloads only when the order actually changes.
            if (sortId != 0) {
                PreferenceHelper.setSortLocalId(mActivity, 0);
                getUpdateList(currentFolder).execute();
            }
		} else if (itemId == R.id.im_sortby_modification_date) {
            if (sortId != 1) {
                PreferenceHelper.setSortLocalId(mActivity, 1);
                getUpdateList(currentFolder).execute();
            }
		} else if (itemId == R.id.im_sortby_size) {
            if (sortId != 2) {
                PreferenceHelper.setSortLocalId(mActivity, 2);
                getUpdateList(currentFolder).execute();
            }
		} else if (itemId == R.id.im_sortby_type) {
            if (sortId != 3) {
                PreferenceHelper.setSortLocalId(mActivity, 3);
                getUpdateList(currentFolder).execute();
            }
		} else {
			executed = super.onOptionsItemSelected(item);
		}

		return executed;
	}

	/**
	 * Handles both the navigation breadcrumb and the sort spinner.
	 */
	@Override
    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Spinner spinner = (Spinner) parent;
        if (spinner.getId() == R.id.navigationBreadcrumb) {
            // Example: currentFolder "/mnt/sdcard/Download" splits into "", "mnt", "sdcard",
            // "Download". For pos 2 the loop builds "/", then "//mnt", then "//mnt/sdcard", and
            // java.io.File drops the doubled slash when the path is listed.
            StringBuilder selectedFolder = new StringBuilder();

            String[] folders = currentFolder.split("/");
            if (folders.length > 0) {
                for (int i = 0; i <= pos; i++) {
                    selectedFolder.append("/").append(folders[i]);
                }
            }

            // Slashes are stripped before comparing, so "//mnt/sdcard" matches "/mnt/sdcard".
            // Because of this, the selection of the last item made by setBreadcrumbAdapter does
            // not trigger another listing and start a loop.
            if (!TextUtils.isEmpty(selectedFolder) && !selectedFolder.toString().replace("/", "").equals(currentFolder.replace("/", "")))
                getUpdateList(selectedFolder.toString()).execute();

        } else if (spinner.getId() == R.id.sort_local) {
            int sortId = PreferenceHelper.getSortLocalId(mActivity);

            // The spinner position is the sort id itself.
            if (sortId != pos) {
                PreferenceHelper.setSortLocalId(mActivity, pos);
                getUpdateList(currentFolder).execute();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
	 * Called when the 'OK' button of an {@link EditTextDialog} targeting this fragment is clicked.
	 */
	@Override
	public final void onFinishEditDialog(String inputText, EditTextDialog.Actions action, String hint) {
		File file;
		switch (action) {
			case NewLocalFolder:
				// Names typed by the user are resolved inside currentFolder. mkdirs also creates
				// missing parents, and the list then moves into the new folder; if nothing was
				// created, the listing climbs back up to currentFolder.
				file = new File(currentFolder, inputText);
				file.mkdirs();
				getUpdateList(file.getAbsolutePath()).execute();
				break;

			case NewLocalFile:
				file = new File(currentFolder, inputText);

				try {
					// An existing file makes createNewFile return false without an exception, so
					// the list simply reloads.
					file.createNewFile();
				} catch (IOException e) {
					Log.e("A0A", e.getMessage(), e);
				}
				getUpdateList(currentFolder).execute();
				break;

			case Rename:
				// For Rename the hint holds the old bare name and inputText the new one, both
				// inside currentFolder; the boolean from renameTo is ignored.
				file = new File(currentFolder, hint);
				File fileNew = new File(currentFolder, inputText);
				file.renameTo(fileNew);
				getUpdateList(currentFolder).execute();
				break;

			case Move:
				// For Move both values are full paths. Listing inputText shows the moved folder
				// itself, or for a moved file the directory that contains it.
				file = new File(hint);
				fileNew = new File(inputText);
				file.renameTo(fileNew);
				getUpdateList(inputText).execute();
				break;

			default:
				break;
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		// The wrapper starts the real listing in onPreExecute, and its background step is empty.
		// Its onPostExecute, which clears the pull indicator, therefore does not wait for the
		// listing to finish.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				getUpdateList(currentFolder).execute();
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				mPullToRefreshAttacher.setRefreshComplete();
			}
		}.execute();
	}

	/**
	 * @return a {@link LinkedList} with all the {@link File} currently selected.
	 */
	public final LinkedList<File> getSelectedFiles() {
		final LinkedList<File> filesList = new LinkedList<File>();

		// The adapter reports checked rows by name, and savedList turns each name back into the
		// File currently listed.
		for (final String fileName : mAdapter.getCurrentCheckedPosition()) {
			filesList.add(savedList.get(fileName));
		}

		return filesList;
	}

	public final File getTheOnlySelected() {
		// Returns null both when nothing is selected and when more than one entry is selected.
		return getSelectedFiles().size() == 1 ? getSelectedFiles().get(0) : null;
	}

	public final void setLocalPath(String str) {
		// Public entry point that the bus handlers use to show a path.
		getUpdateList(str).execute();
	}

	void vaiIndietro() {
        if (mActionMode != null)
            mActionMode.finish();

        // At the filesystem root, going back jumps to the SD card root instead of listing "/"
        // again.
        if (currentFolder.equals("/"))
            getUpdateList(FileHelper.SD_CARD_ROOT).execute();
        else {
            File tempFile = new File(currentFolder);

            // A file path goes up two levels and a folder path goes up one, for example
            // "/mnt/sdcard" to "/mnt".
            if (tempFile.isFile())
                tempFile = tempFile.getParentFile().getParentFile();
            else
                tempFile = tempFile.getParentFile();

            getUpdateList(tempFile.getAbsolutePath()).execute();
        }
	}

    private AsyncTask<Void, Void, Void> getUpdateList(final String path) {

		// Each call builds a new task whose fields belong to that run only; the task must be
		// executed on the UI thread, as AsyncTask requires.
		return new AsyncTask<Void, Void, Void>() {
            String folder;
			LinkedList<AdapterDetailedList.FileDetail> folderDetails;
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy  hh:mm a");
            Exception error;
            String listedFolder;
            // Filled off the UI thread and copied into savedList only when the whole scan
            // succeeds.
            AbstractMap<String, File> tempList = new HashMap<String, File>();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				Log.d("A0A", "@FragmentLocalFilesList @getUpdateList @onPreExecute");

                // getString throws IllegalStateException when the fragment is not attached; folder
                // rows then get an empty label instead of the listing being aborted.
                try {
                    folder = getString(R.string.folder);
                } catch (IllegalStateException ex) {
                    folder = "";
                }

				// close any active ActionMode before reloading
				if (mActionMode != null)
					mActionMode.finish();

			}

			@Override
			protected Void doInBackground(Void... params) {
				Log.d("A0A", "@FragmentLocalFilesList @getUpdateList @doInBackground " + path);

                try {

                    // An empty path lists nothing: folderDetails stays null, so onPostExecute
                    // takes its failure branch.
                    if (!TextUtils.isEmpty(path)) {
                        File tempFile = new File(path);

                        // Climbs to the nearest directory, so "/sdcard/a.txt" lists "/sdcard". If
                        // no ancestor is a directory, getParentFile returns null and the resulting
                        // exception is caught below.
                        while (!tempFile.isDirectory())
                            tempFile = tempFile.getParentFile();

                        // listFiles returns null when the directory cannot be read.
                        File[] files = tempFile.listFiles();
                        LinkedList<AdapterDetailedList.FileDetail> fileDetails = new LinkedList<AdapterDetailedList.FileDetail>();

                        folderDetails = new LinkedList<AdapterDetailedList.FileDetail>();

                        // onPostExecute makes it the current folder, against which every later
                        // action in this fragment resolves names, once the listing succeeded.
                        listedFolder = tempFile.getAbsolutePath();

                        // All comparators sort ascending: names case-insensitively, oldest first,
                        // smallest first, and extensions. Any other stored id keeps the order
                        // listFiles returned.
                        switch (PreferenceHelper.getSortLocalId(mActivity)) {
                            case 0:
                                Arrays.sort(files, getFileNameComparator());
                                break;
                            case 1:
                                Arrays.sort(files, getModifiedDateComparator());
                                break;
                            case 2:
                                Arrays.sort(files, getSizeComparator());
                                break;
                            case 3:
                                Arrays.sort(files, getTypeComparator());
                                break;
                        }

                        int fileSizeUnit = PreferenceHelper.getFileSizeUnit(mActivity);

                        long factor = 0;
                        String theSize = "";

                        DecimalFormat df = new DecimalFormat("#.##");

                        // Unit 0, and any unknown value, keeps factor 0 and uses commons-io's
                        // readable size, which rounds down: 1536 bytes shows "1 KB". Units 1 to 4
                        // divide by a fixed power of 1024 with up to two decimals: 1536 bytes with
                        // unit 2 gives 1536 / 1024 = 1.5, shown as "1.5 KB".
                        switch (fileSizeUnit) {
                            case 0:
                                factor = 0;
                                break;
                            case 1:
                                factor = 1;
                                theSize = "B";
                                break;
                            case 2:
                                factor = 1024;
                                theSize = "KB";
                                break;
                            case 3:
                                factor = 1024 * 1024;
                                theSize = "MB";
                                break;
                            case 4:
                                factor = 1024 * 1024 * 1024;
                                theSize = "GB";
                                break;
                        }

                        if (files != null) {
                            for (File f : files) {
                                // Unreadable folders and entries that are neither files nor
                                // readable folders get no row, but they still enter tempList.
                                if (f.isDirectory() && f.canRead()) {
                                    folderDetails.add(new AdapterDetailedList.FileDetail(f.getName(), folder, ""));
                                } else if (f.isFile()) {
                                    final String fileDetail;

                                    if (factor > 0) {
                                        fileDetail = (df.format((double) f.length() / factor) + " " + theSize);
                                    } else {
                                        fileDetail = FileUtils.byteCountToDisplaySize(f.length());
                                    }

                                    String fileDate = format.format(f.lastModified());

                                    fileDetails.add(new AdapterDetailedList.FileDetail(f.getName(), fileDetail, fileDate));

                                }

                                tempList.put(f.getName(), f);
                            }
                        }

                        // Folders are always re-sorted by name whatever the chosen order; files
                        // keep the chosen order and follow all the folders.
                        Collections.sort(folderDetails, getFolderDetailComparator());

                        // folders first, then files in the chosen order
                        folderDetails.addAll(fileDetails);
                    }
                } catch (Exception e) {
                    // Any failure, even after a partial scan, sets error, and onPostExecute then
                    // keeps the previous state.
                    Log.e("A0A", e.getMessage(), e);
                    error = e;
                }

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
                // Replaced on the UI thread, and only after the whole scan succeeded, so a failure
                // keeps the previous folder and name-to-file mapping.
                if (folderDetails != null && error == null) {
                    currentFolder = listedFolder;
                    savedList.clear();
                    savedList.putAll(tempList);
                }
                // Computed from currentFolder even after a failure, when it still names the
                // previously listed folder.
                boolean isRoot = currentFolder.equals("/");

                if (folderDetails != null && error == null) {
                    // The breadcrumb is rebuilt before the new adapter replaces the old one, which
                    // also drops the old adapter's checked state.
                    setBreadcrumbAdapter(currentFolder);
                    mAdapter = new AdapterDetailedList(mActivity, R.layout.item_two_line_details, folderDetails, isDarkTheme, isRoot);
                    mListView.setAdapter(mAdapter);
                } else
                    CroutonHelper.showText(mActivity, error) ;

				super.onPostExecute(result);
			}
		};
	}

    void setBreadcrumbAdapter(String path)
    {
        if (breadcrumb != null) {
            // Example: "/mnt/sdcard" splits into "", "mnt", "sdcard", and the empty first slot
            // becomes "/". "/" alone splits into an empty array, which becomes the single item
            // "/".
            String[] folders = path.split("/");

            if (folders == null || folders.length == 0)
                folders = new String[] {"/"};
            else
                folders[0] = "/";

            breadcrumAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, folders);
            breadcrumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            breadcrumb.setAdapter(breadcrumAdapter);

            // Selecting the last item shows the current folder; the onItemSelected that follows
            // finds the path unchanged and does not reload.
            breadcrumb.setSelection(breadcrumAdapter.getCount() - 1);
        }
    }

    public final Comparator<File> getFileNameComparator() {

		// AlphanumComparator orders the strings this returns; lowercasing makes the name order
		// ignore case.
		return new AlphanumComparator() {

			@Override
			public String getTheString(Object obj) {
				return ((File) obj).getName().toLowerCase();
			}
		};
	}

    public final Comparator<File> getSizeComparator() {

        return new Comparator<File>() {

            @Override
            public int compare(File object1, File object2) {
                // Returns only the sign of the difference, because casting a long difference to
                // int can overflow and flip its sign.
                long diff = object1.length() - object2.length();
                if (diff < 0) {
                    return -1;
                }
                else if (diff > 0) {
                    return 1;
                }
                else
                    return 0;
            }
        };
    }

    public final Comparator<File> getModifiedDateComparator() {

        return new Comparator<File>() {

            @Override
            public int compare(File object1, File object2) {
                // Same sign-only comparison as the size comparator, so the oldest modification
                // time comes first.
                long diff = object1.lastModified() - object2.lastModified();
                if (diff < 0) {
                    return -1;
                }
                else if (diff > 0) {
                    return 1;
                }
                else
                    return 0;
            }
        };
    }

    public final Comparator<File> getTypeComparator() {

        return new AlphanumComparator() {

            @Override
            public String getTheString(Object obj) {
                // Orders by extension alone; entries with the same extension keep their relative
                // order, since Arrays.sort on objects is stable.
                return FileHelper.getExtension(((File) obj).getName());
            }
        };
    }

	public final Comparator<AdapterDetailedList.FileDetail> getFolderDetailComparator() {

		return new AlphanumComparator() {

			@Override
			public String getTheString(Object obj) {
				// Folder rows are compared by lowercased name, so case does not change their
				// order.
				return ((AdapterDetailedList.FileDetail) obj).getName().toLowerCase();
			}
		};
	}

	/**
	 * Contextual action mode for the currently selected local files and folders.
	 */
	private final class MyActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The menu starts empty; onPrepareActionMode fills it every time the mode is
			// invalidated.
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			boolean result = false;

			// Cleared and re-inflated on each call, because the number and kind of checked entries
			// decide which menu applies.
			menu.clear();

			final List<File> fileList = getSelectedFiles();
			final int size = fileList.size();

			if (size == 0) {
				// With nothing checked the mode closes, and onDestroyActionMode resets the
				// selection state.
				mActionMode.finish();
			} else {

				mode.setTitle(String.format(getString(R.string.number_of_things_selected), size));

				boolean isDir;
				// A single folder, a single file and several entries each get their own menu
				// resource.
				if (size == 1) {
					isDir = fileList.get(0).isDirectory();
					if (isDir)
						mActivity.getMenuInflater().inflate(R.menu.actionmode_folder_local, menu);
					else
						mActivity.getMenuInflater().inflate(R.menu.actionmode_file_local, menu);
				} else if (size > 1) {
					mActivity.getMenuInflater().inflate(R.menu.actionmode_files_local, menu);
				}

				result = true;
			}

			return result;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean value;

			// Built before any finish() below, because finishing the mode clears the adapter's
			// checks and the selection could no longer be read afterwards.
			final LinkedList<File> checkedData = getSelectedFiles();
			final File theOnlyItem = getTheOnlySelected();
			String dirName = null;
			
			if (theOnlyItem != null)
				dirName = theOnlyItem.getName();

			int itemId = item.getItemId();

            if (itemId == R.id.im_upload) {

                // Upload needs a protocol already chosen; otherwise a message appears and the mode
                // stays open. The event carries the selected files and the folder they come from.
                if (MyApp.getApp(mActivity).getCurrentProtocol() == EnumProtocol.NONE) {
                    CroutonHelper.showText(mActivity, getString(R.string.seleziona_account));
                } else {
                    EventBus.getDefault().post(new UploadLocalFilesEvent(checkedData, currentFolder));
                    mActionMode.finish();
                }

                value = true;
            } else if (itemId == R.id.im_delete) {

                // The confirmation dialog lists the names only; the actual delete runs on the
                // captured checkedData when "yes" is pressed, after the mode has already closed.
                final LinkedList<String> namesLinkedList = new LinkedList<String>();

                Iterator<File> iterator = checkedData.iterator();
                while (iterator.hasNext()) {
                    File tempFile = iterator.next();
                    namesLinkedList.addLast(tempFile.getName());
                }

                String[] names = new String[namesLinkedList.size()];
                namesLinkedList.toArray(names);

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                        .setItems(names, null)
                        .setTitle(R.string.sicuro)
                        .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                new DeleteFiles().execute(checkedData);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null);

                builder.create().show();
                mActionMode.finish();

                value = true;
            } else if (itemId == R.id.im_rename) {

                // The selected name becomes the dialog hint, and onFinishEditDialog later reads it
                // back as the old name.
                edittextActionsDialog(dirName, EditTextDialog.Actions.Rename);
                mActionMode.finish();

                value = true;
            }  else if (itemId == R.id.im_cut) {
                // Entries are appended to any earlier cut entries, and refreshing the options menu
                // makes paste appear.
                LinkedList<File> files = getSelectedFiles();

                Iterator<File> iterator = files.iterator();
                while (iterator.hasNext()) {
                    File file = iterator.next();
                    filesToCut.addLast(file);
                }

                mActionMode.finish();
                mActivity.invalidateOptionsMenu();

                value = true;

            } else if (itemId == R.id.im_info) {

                fileInfoDialog(theOnlyItem);

                mActionMode.finish();

                value = true;
            } else {

                value = false;
            }

            return value;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs on every finish(), whatever triggered it, and resets all selection state.
			mActionMode = null;
			mAdapter.clearSelection();
			inSelectionMode = false;
		}

		public void edittextActionsDialog(String fileName, EditTextDialog.Actions action) {
			String editText_hint = "";

			// Rename passes the bare name and Move a path joined from currentFolder and the name;
			// any other action gets an empty hint.
			if (action == EditTextDialog.Actions.Rename) {
				editText_hint = fileName;
			} else if (action == EditTextDialog.Actions.Move) {
				editText_hint = StringHelper.join(currentFolder, fileName);
			}

			final EditTextDialog dialogFrag = EditTextDialog.newInstance(action, editText_hint);
			dialogFrag.setTargetFragment(FragmentLocalFilesList.this, 0);
			dialogFrag.show(getFragmentManager().beginTransaction(), "dialog");

		}

        public void fileInfoDialog(File file) {
            AlertDialog.Builder infoDialog = new AlertDialog.Builder(mActivity);

            infoDialog.setPositiveButton(mActivity.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing.
                        }
                    });

            List<String> itemStringList = new LinkedList<String>();

            // Shows the name, the containing folder, the modification time in the listing's date
            // format and, for files only, the size in commons-io's readable form.
            itemStringList.add(file.getName());

            itemStringList.add(currentFolder);

            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy  hh:mm a");
            String fileDate = format.format(file.lastModified());
            itemStringList.add(fileDate);

            if (file.isFile()) {
                long fileSize = file.length();
                itemStringList.add(FileUtils.byteCountToDisplaySize(fileSize));
            }

            infoDialog.setItems(itemStringList.toArray(new String[itemStringList.size()]),
                    null);
            infoDialog.create().show();
        }
	}

	/**
	 * Delete files asynchronously. The list of {@link File} can contains even
	 * folders.
	 */
	private class DeleteFiles extends AsyncTask<List<File>, String, Boolean> {

		MyProgressDialog dialog;
		Exception error;
		/**
		 * Initialized when the task is constructed, so the fragment must be attached when a
		 * DeleteFiles is created.
		 */
		String dialogMessage = getString(R.string.cancellazione);

		@Override
		protected void onPreExecute() {
            // No dialog is made for a finishing activity; onProgressUpdate and onPostExecute skip it.
            if (!mActivity.isFinishing()) {
                dialog = new MyProgressDialog(mActivity);
                dialog.setCancelable(false);
                dialog.setMessage(dialogMessage);
                dialog.show();
            }

			super.onPreExecute();
		}

		/**
		 * @param lista
		 *            The {@link List} of {@link File} to delete. Could be files
		 *            and folders at the same time.
		 */
		@Override
		protected Boolean doInBackground(List<File>... lista) {
			// Stops at the first entry that fails; entries deleted before it stay deleted and the
			// rest are left in place.
			boolean success = false;

			try {

				List<File> files = lista[0];

				for (final File f : files) {
					// Each name is pushed to the dialog before that entry is deleted.
					publishProgress(f.getName());
					if (f.isFile()) {
						// forceDelete removes a single file, and deleteDirectory removes a folder
						// together with everything inside it.
						FileUtils.forceDelete(f);
					} else if (f.isDirectory()) {
						FileUtils.deleteDirectory(f);
					}
				}

				success = true;

			} catch (final Exception e) {
				Log.e("A0A", e.getMessage(), e);
				error = e;
			}

			return success;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			dialogMessage = values[0];
			if (dialog != null) dialog.setMessage(dialogMessage);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			// The dialog can be null when the activity was already finishing in onPreExecute.
			if (dialog != null) dialog.dismiss();
			if (!aBoolean) CroutonHelper.showText(mActivity, error);
            // Reloads after both success and failure, so the list shows what is actually left.
            getUpdateList(currentFolder).execute();

			super.onPostExecute(aBoolean);
		}
	}
}
