/*
 * Lists the files in the 压力 folder under the storage root, newest first. Tapping a file opens it
 * as plain text, and a long press offers share and delete in a context menu. The long-click
 * listener stores the pressed file in selectedFile before the menu appears, and
 * onContextItemSelected acts on that file, so the two depend on this order. files is handed to the
 * adapter, and each change to it is followed by notifyDataSetChanged.
 */
package com.zenvivik.digitalpressuregauge_mg.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenvivik.digitalpressuregauge_mg.R;
import com.zenvivik.digitalpressuregauge_mg.adapter.FileAdapter;
import com.zenvivik.digitalpressuregauge_mg.constants.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SeeFileActivity extends BaseActivity {

    private ListView fileListView;
    private FileAdapter adapter;
    private List<File> files;
    private File selectedFile;

    /**
     * Sends a file URI with a wildcard MIME type through a chooser titled share.
     */
    private void shareFile(File file) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.setType("*/*");
        startActivity(Intent.createChooser(intent, "share"));
    }

    /**
     * If the folder is missing, a toast appears and the list stays empty. If listFiles returns
     * null, as it does for a path that is not a readable directory, the method returns silently.
     */
    private void loadFiles() {
        String path = StoragePaths.storageRoot + "/压力";
        log("path = " + path);
        File fileDir = new File(path);
        if (!fileDir.exists()) {
            showToast("没有试验文件....");
            return;
        }
        File[] input = fileDir.listFiles();
        if (input == null) {
            return;
        }
        files.addAll(Arrays.asList(input));
        //按修改时间从新到旧排序
        Collections.sort(files, new Comparator<File>() {

            @Override
            public int compare(File fileA, File fileB) {
                // Sorts by lastModified, descending. It compares the values instead of subtracting
                // them, so the long difference is never cast to int.
                return fileA.lastModified() > fileB.lastModified() ? -1 : (fileA.lastModified() < fileB.lastModified() ? 1 : 0);
            }
        });

        adapter.notifyDataSetChanged();
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Item ids 0 and 1 match the share and delete entries added by the context menu
            // listener.
            case 0:
                shareFile(selectedFile);
                break;
            case 1:
                // The entry leaves the list and the view refreshes before the file itself is
                // deleted from storage.
                files.remove(selectedFile);
                adapter.notifyDataSetChanged();
                selectedFile.delete();
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.file_list);
        setContentLayout(R.layout.activity_see_file);
        // Set here, since finish hands the result on before onDestroy runs.
        setResult(Activity.RESULT_OK);
        fileListView = findViewById(R.id.list_file);
        files = new ArrayList<>();
        adapter = new FileAdapter(this, files);
        fileListView.setAdapter(adapter);

        // Called after the adapter is set, because loadFiles ends with notifyDataSetChanged.
        loadFiles();
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Every file is offered to viewers as plain text, whatever its extension.
                intent.setDataAndType(Uri.fromFile(file), "text/plain");
                startActivity(intent);
            }
        });

        fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectedFile = files.get(position);
                // Returning false lets the long press go on to open the context menu.
                return false;
            }
        });
        fileListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle("选择操作");

                menu.add(0, 0, 0, "分享");
                menu.add(0, 1, 0, "删除");

            }
        });
    }

}
