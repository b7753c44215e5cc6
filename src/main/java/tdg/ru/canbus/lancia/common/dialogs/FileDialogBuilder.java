/*
 * Builds an alert dialog that browses the file system in a three-column grid, starting at external
 * storage or at a chosen directory. show() attaches a fresh adapter and fills it through
 * loadFiles, which lists, filters and sorts the current directory and puts the parent entry first.
 * The current path, selected position, dialog, callback and icon ids are package-level state that
 * the adapter and both click listeners read and write. Tapping a directory reloads the grid, while
 * OK or a tap on a file reports the choice through the callback.
 */
package tdg.ru.canbus.lancia.common.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class FileDialogBuilder extends AlertDialog.Builder {
    private Context context;
    private TextView titleView;
    /**
     * This stays null until show() runs, and the item listener checks it before confirming and
     * dismissing.
     */
    AlertDialog dialog;
    GridView gridView;
    SelectionCallback callback;
    public SelectionMode selectionMode = SelectionMode.Simple;
    /**
     * Holds the directory being listed. It is changed by setInitialPath and by tapping a directory
     * entry.
     */
    String currentPath = Environment.getExternalStorageDirectory().getPath();
    private FilenameFilter nameFilter;
    int fileIcon;
    int directoryIcon;
    private FileFilterMode filterMode = FileFilterMode.all;
    /**
     * Holds the grid position of the highlighted file, or -1 when there is none. Every successful
     * reload resets it.
     */
    int selectedPosition = -1;
    private String errorMessage;

    /**
     * The title, layout and buttons are wired here, but the grid gets its adapter and entries only
     * in show(). Filters, path and icons set after construction therefore still apply to the first
     * listing.
     */
    public FileDialogBuilder(Context context) {
        super(context);
        this.context = context;
        titleView = createTitleView(context, android.R.style.TextAppearance_DialogWindowTitle);
        updateTitle();

        LinearLayout layout = createLayout(context);
        gridView = createGridView(context);
        layout.addView(gridView);

        setCustomTitle(titleView)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new ButtonClickListener(this))
                .setNegativeButton(android.R.string.cancel, null);
    }

    /**
     * Returns the text's bounding-box right edge from the origin plus a fixed 80-pixel allowance.
     * For example, bounds from 3 to 203 give 3 + 200 + 80 = 283.
     */
    private int measureTextWidth(String text, Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int margin = 80;
        return bounds.left + bounds.width() + margin;
    }

    private GridView createGridView(Context context) {
        GridView gridView = new GridView(context);
        gridView.setNumColumns(3);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setOnItemClickListener(new ItemClickListener(this, context));
        return gridView;
    }

    private TextView createTitleView(Context context, int appearance) {
        TextView titleView = new TextView(context);
        if (appearance != 0) {
            titleView.setTextAppearance(context, appearance);
        }
        int height = getTitleHeight(context);
        titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height));
        titleView.setMinHeight(height);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setPadding(15, 0, 0, 0);
        return titleView;
    }

    // Shows the current path, cutting leading parts off until it fits the screen width
    private void updateTitle() {
        String path = currentPath;
        // Uses 99% of the display width, so 720 px gives 712.
        int availableSize = (int) (getScreenSize(context).x * 0.99);
        int textWidth = measureTextWidth(path, titleView.getPaint());
        if (textWidth > availableSize) {
            // Each pass drops the leading segment up to the next slash at or after index 2. For
            // example, "/storage/emulated/0/Music" becomes "/emulated/0/Music" and then
            // "/0/Music", until "..." plus the rest fits. With no slash left, two characters are
            // dropped instead.
            while (measureTextWidth("..." + path, titleView.getPaint()) > availableSize) {
                int index = path.indexOf("/", 2);
                if (index > 0) {
                    path = path.substring(index);
                } else {
                    path = path.substring(2);
                }
            }
            titleView.setText("..." + path);
        } else {
            titleView.setText(path);
        }
    }

    /**
     * The directory is listed before the adapter is touched, so a failed listing keeps the
     * previous entries and selection and only shows a toast.
     */
    void loadFiles(FileListAdapter adapter) {
        try {
            List files = listSortedFiles(currentPath);
            adapter.clearItems();
            selectedPosition = -1;

            // The root has no parent, so the back entry appears only below it. The adapter
            // recognises this entry by path and draws it as "..".
            File parentFile = new File(currentPath).getParentFile();
            if (parentFile != null) {
                adapter.addFile(parentFile);
            }
            for (Object obj : files) {
                File file = (File) obj;
                // The name filter lets directories through, so in directory mode this step leaves
                // only folders.
                if (filterMode == FileFilterMode.directory && !file.isDirectory()) continue;
                adapter.addFile(file);
            }
            adapter.notifyDataSetChanged();
            updateTitle();

        } catch (NullPointerException ex) {
            String error = context.getResources().getString(android.R.string.unknownName);
            if (!TextUtils.isEmpty(errorMessage)) {
                error = errorMessage;
            }
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
        }
    }

    private LinearLayout createLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        Point size = getScreenSize(context);
        // The minimum height equals the full display height, so the dialog body is as tall as the
        // screen.
        layout.setMinimumHeight(size.y);
        return layout;
    }

    @SuppressWarnings("deprecation")
    private int getTitleHeight(Context context) {
        TypedValue value = new TypedValue();
        DisplayMetrics metrics = new DisplayMetrics();
        getDisplay(context).getMetrics(metrics);
        return (int) TypedValue.complexToDimension(value.data, metrics);
    }

    /**
     * Applies the optional name filter while listing and then sorts directories first. A null
     * filter lists every entry.
     */
    private List listSortedFiles(String path) {
        List files = Arrays.asList(new File(path).listFiles(nameFilter));
        Collections.sort(files, new FileComparator(this));
        return files;
    }

    @SuppressWarnings("deprecation")
    private Point getScreenSize(Context context) {
        // Returns the default display's size in pixels, read through the window manager.
        return new Point(getDisplay(context).getWidth(), getDisplay(context).getHeight());
    }

    @SuppressWarnings("deprecation")
    private Display getDisplay(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }

    public FileDialogBuilder setFileIcon(int id) {
        fileIcon = id;
        return this;
    }

    public FileDialogBuilder setErrorMessage(String message) {
        errorMessage = message;
        return this;
    }

    public FileDialogBuilder setCallback(SelectionCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Unlike the other setters, this one does not return the builder. The mode takes effect on the
     * next loadFiles.
     */
    public void setFilterMode(FileFilterMode filterMode) {
        this.filterMode = filterMode;
    }

    public FileDialogBuilder setDirectoryIcon(int id) {
        directoryIcon = id;
        return this;
    }

    /**
     * The string is a Java regular expression matched against the whole file name. For example,
     * .*\.txt accepts log.txt but not log.txt.bak.
     */
    public FileDialogBuilder setFileNameFilter(String fileNameFilter) {
        this.nameFilter = new FileNameFilter(this, fileNameFilter);
        return this;
    }

    /**
     * Only an existing path that is not a regular file is kept. A path to a file or to nothing
     * resets to the external storage root, and the title updates at the next load.
     */
    public void setInitialPath(String path) {
        File file = new File(path);
        if (file.exists() && !file.isFile()) {
            currentPath = path;
        } else {
            currentPath = Environment.getExternalStorageDirectory().getPath();
        }
    }

    @Override
    public AlertDialog show() {
        gridView.setAdapter(new FileListAdapter(this, context));
        loadFiles((FileListAdapter) gridView.getAdapter());
        dialog = super.show();
        return dialog;
    }
}
