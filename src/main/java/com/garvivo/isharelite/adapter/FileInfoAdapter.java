/*
 * Turns a list of FileInfo entries into RecyclerView rows, each showing a name, a description
 * line, an icon and a selection checkbox. The icon comes from the directory kind or the file-name
 * suffix, and image and video thumbnails come from Glide when a preference allows. The checkbox
 * appears only while the static FileListFragment.isLongClick is set, and ticking it writes the
 * selection into the FileInfo at that row's position. getFilter narrows the shown list by a
 * case-insensitive name match against the list given to the constructor. It swaps the result in
 * and reports it to the RecyclerDataBindListener, which also hears onFilterReset when the query is
 * empty.
 */
package com.garvivo.isharelite.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvivo.isharelite.R;
import com.garvivo.isharelite.fragment.FileListFragment;
import com.garvivo.isharelite.listener.RecyclerDataBindListener;
import com.garvivo.isharelite.model.FileInfo;
import com.garvivo.isharelite.util.CustomPreferences;
import com.garvivo.isharelite.util.FileUtils;
import com.garvivo.isharelite.util.PreferencesUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class FileInfoAdapter extends RecyclerView.Adapter<FileInfoAdapter.FileInfoViewHolder> implements Filterable {
    /**
     * The list rows are drawn from and indexed by position; the filter replaces it, so it may be a
     * subset of fileListOriginal.
     */
    private List<FileInfo> fileInfoList;
    /**
     * Set once in the constructor and never reassigned, so every filter pass searches the full
     * set; it starts as the same object as fileInfoList.
     */
    private List<FileInfo> fileListOriginal;
    private RecyclerDataBindListener dataBindListener;
    private Context context;
    private CustomPreferences preferences;

    public FileInfoAdapter(List<FileInfo> fileInfoList, RecyclerDataBindListener dataBindListener, Context context) {
        this.fileInfoList = fileInfoList;
        this.fileListOriginal = fileInfoList;
        this.dataBindListener = dataBindListener;
        this.context = context;
        this.preferences = PreferencesUtils.getInstance(false, context);
    }

    @NonNull
    @Override
    public FileInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_list_layout, parent, false);
        return new FileInfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FileInfoViewHolder fileInfoViewHolder, int position) {
        // Position indexes the shown list, which after filtering is the filtered one, not the
        // original.
        FileInfo fileInfo = fileInfoList.get(position);
        String fileName = fileInfo.getFileName();
        fileInfoViewHolder.fileName.setText(fileName);
        // Storage roots and the received-files directory show their path as the description, while
        // other folders show a count and date. For example, 3 sub-items give "• 3 items • <date>"
        // with the folder icon, and 0 gives the empty-folder icon.
        if (fileInfo.isDirectory()) {
            // isInternal is tested first, so an entry flagged as both internal and SD card gets
            // the internal-storage icon.
            if (fileInfo.isInternal() || fileInfo.isSdCard()) {
                fileInfoViewHolder.thumbnail.setImageResource(fileInfo.isInternal() ? R.drawable.internal_storage : R.drawable.memory_card);
                fileInfoViewHolder.description.setText(fileInfo.getFilePath());
            } else if (fileInfo.isReceivedFilesDirectory()) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.folder_received);
                fileInfoViewHolder.description.setText(fileInfo.getFilePath());
            } else {
                int subItemCount = fileInfo.getSubItemsCount();
                fileInfoViewHolder.description.setText("• " + subItemCount + " items • " + fileInfo.getCreationDate());
                if (subItemCount > 0) {
                    fileInfoViewHolder.thumbnail.setImageResource(R.drawable.folder);
                } else {
                    fileInfoViewHolder.thumbnail.setImageResource(R.drawable.folder_empty);
                }
            }
        } else {
            // Files always show date and formatted size, whatever icon the suffix picks below.
            fileInfoViewHolder.description.setText("• " + fileInfo.getCreationDate() + " • " + FileUtils.getPrettyFileSize(fileInfo.getFileSize()));

            // Read on every bind of a file row, so changing the thumbnail setting takes effect as
            // rows are next bound, without rebuilding the adapter.
            boolean displayThumbnails = preferences.getBoolean(context.getResources().getString(R.string.show_thumbnails_key), false);

            // Suffixes are matched on the lowercased name without a dot, so "Clip.MP4" takes this
            // branch. The branches are tried in order and the first match wins.
            if (fileName.toLowerCase().endsWith("mpg") || fileName.toLowerCase().endsWith("mpeg") || fileName.toLowerCase().endsWith("mp4") || fileName.toLowerCase().endsWith("3gp")) {
                if (displayThumbnails) {
                    // Glide decodes the file itself into the row, showing the static video icon as
                    // a placeholder until that load finishes.
                    Glide.with(context).load(new File(fileInfo.getFilePath())).placeholder(R.drawable.mp4).into(fileInfoViewHolder.thumbnail);
                } else {
                    fileInfoViewHolder.thumbnail.setImageResource(R.drawable.mp4);
                }
            } else if (fileName.toLowerCase().endsWith("bmp") || fileName.toLowerCase().endsWith("gif") || fileName.toLowerCase().endsWith("jpg") || fileName.toLowerCase().endsWith("jpeg") || fileName.toLowerCase().endsWith("png")) {
                if (displayThumbnails) {
                    Glide.with(context).load(new File(fileInfo.getFilePath())).placeholder(R.drawable.jpg).into(fileInfoViewHolder.thumbnail);
                } else {
                    fileInfoViewHolder.thumbnail.setImageResource(R.drawable.jpg);
                }
            } else if (fileName.toLowerCase().endsWith("avi")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.avi);
            } else if (fileName.toLowerCase().endsWith("mp3")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.mp3);
            } else if (fileName.toLowerCase().endsWith("pdf")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.pdf);
            } else if (fileName.toLowerCase().endsWith("doc") || fileName.toLowerCase().endsWith("docx")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.doc);
            } else if (fileName.toLowerCase().endsWith("ppt") || fileName.toLowerCase().endsWith("pptx")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.ppt);
            } else if (fileName.toLowerCase().endsWith("txt")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.txt);
            } else if (fileName.toLowerCase().endsWith("xls") || fileName.toLowerCase().endsWith("xlsx")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.xls);
            } else if (fileName.toLowerCase().endsWith("zip") || fileName.toLowerCase().endsWith("rar") || fileName.toLowerCase().endsWith("7z")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.zip);
            } else if (fileName.toLowerCase().endsWith("ai")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.ai);
            } else if (fileName.toLowerCase().endsWith("css")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.css);
            } else if (fileName.toLowerCase().endsWith("html")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.html);
            } else if (fileName.toLowerCase().endsWith("csv")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.csv);
            } else if (fileName.toLowerCase().endsWith("dbf")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.dbf);
            } else if (fileName.toLowerCase().endsWith("dwg")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.dwg);
            } else if (fileName.toLowerCase().endsWith("exe")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.exe);
            } else if (fileName.toLowerCase().endsWith("fla")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.fla);
            } else if (fileName.toLowerCase().endsWith("iso")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.iso);
            } else if (fileName.toLowerCase().endsWith("js")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.javascript);
            } else if (fileName.toLowerCase().endsWith("json")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.json_file);
            } else if (fileName.toLowerCase().endsWith("psd")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.psd);
            } else if (fileName.toLowerCase().endsWith("rtf")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.rtf);
            } else if (fileName.toLowerCase().endsWith("svg")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.svg);
            } else if (fileName.toLowerCase().endsWith("xml")) {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.xml);
            } else if (fileName.toLowerCase().endsWith("apk")) {
                // Show the app icon stored inside the archive
                PackageManager packageManager = context.getPackageManager();
                PackageInfo info = packageManager.getPackageArchiveInfo(fileInfo.getFilePath(), PackageManager.GET_ACTIVITIES);
                // A null result means the package manager could not read the file as a package, so
                // the row falls back to the generic file icon.
                if (info != null) {
                    ApplicationInfo appInfo = info.applicationInfo;
                    Glide.with(context).load(appInfo).centerCrop().into(fileInfoViewHolder.thumbnail);
                } else {
                    fileInfoViewHolder.thumbnail.setImageResource(R.drawable.file);
                }
            } else {
                fileInfoViewHolder.thumbnail.setImageResource(R.drawable.file);
            }
        }
        // Rows are recycled, so the checked state is set from the model on every bind to keep a
        // reused row from showing the previous item's tick. The setChecked call fires the holder's
        // listener, which writes the same value back. When the flag is off, the box is only hidden
        // and its checked state is left untouched.
        if (FileListFragment.isLongClick) {
            fileInfoViewHolder.selectionBox.setVisibility(View.VISIBLE);
            if (fileInfo.isSelected()) {
                fileInfoViewHolder.selectionBox.setChecked(true);
            } else {
                fileInfoViewHolder.selectionBox.setChecked(false);
            }
        } else {
            fileInfoViewHolder.selectionBox.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return fileInfoList.size();
    }

    /**
     * Non-static so the checkbox listener can reach the adapter's current fileInfoList.
     */
    class FileInfoViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView fileName;
        private TextView description;
        private CheckBox selectionBox;

        FileInfoViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            fileName = itemView.findViewById(R.id.fileName);
            description = itemView.findViewById(R.id.description);
            selectionBox = itemView.findViewById(R.id.selectionBox);
            // Hidden until onBindViewHolder decides, based on FileListFragment.isLongClick.
            selectionBox.setVisibility(View.INVISIBLE);
            selectionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position is read when the box changes rather than captured at bind, so
                    // it follows the row after rebinding. Filtered entries are the same FileInfo
                    // objects as in the original list, so a selection made while filtered is still
                    // set when the filter is cleared.
                    final int position = getAdapterPosition();
                    if (isChecked) {
                        fileInfoList.get(position).setSelected(true);
                    } else {
                        fileInfoList.get(position).setSelected(false);
                    }
                }
            });
        }
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call; it keeps no state of its own and reads the adapter's
        // fields.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                // This runs on a worker thread, so the displayed list is left alone here and
                // swapped in publishResults, on the main thread.
                String filterString = text.toString();
                List<FileInfo> result;
                // An empty query restores the full list, and publishResults tells the listener the
                // filter was cleared.
                if (filterString.isEmpty()) {
                    // The original list object itself is returned, not a copy, so clearing the
                    // filter makes fileInfoList and fileListOriginal the same object again.
                    result = fileListOriginal;
                } else {
                    LinkedList<FileInfo> filteredList = new LinkedList<>();
                    for (FileInfo fileInfo : fileListOriginal) {
                        // Case-insensitive substring match anywhere in the name. For example, the
                        // query "IMG" matches "holiday_img_01.jpg" and "IMG.png" but not
                        // "photo.jpg".
                        if (fileInfo.getFileName().toLowerCase().contains(filterString.toLowerCase())) {
                            filteredList.add(fileInfo);
                        }
                    }
                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // An empty query fires onFilterReset before the list is swapped, so the listener
                // hears the reset and then receives the full list through onDataSetUpdated.
                if (charSequence.length() == 0) {
                    dataBindListener.onFilterReset();
                }
                fileInfoList = (List<FileInfo>) filterResults.values;
                dataBindListener.onDataSetUpdated(fileInfoList);
                // A full refresh, because a filtered result can differ from the previous list
                // anywhere.
                notifyDataSetChanged();
            }
        };
    }
}
