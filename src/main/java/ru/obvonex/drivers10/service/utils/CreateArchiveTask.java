/*
 * Zips every regular file under a directory into one archive file while showing a progress dialog.
 * onPreExecute walks the tree on the UI thread to fill the shared file list and count, and sizes
 * the dialog by that count. doInBackground then writes the list to the zip, publishing one step
 * per file, and onPostExecute either shows an error dialog or closes the progress dialog and calls
 * onSuccess. Any error along the way is kept in errorText, whose presence alone decides the
 * result.
 */
package ru.obvonex.drivers10.service.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.obvonex.drivers10.service.ui.ProgressDialogFragment;

public class CreateArchiveTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Weakly held; every dialog call casts it to FragmentActivity, so the task must be given one.
     */
    private WeakReference<Context> contextRef;
    private String errorText;
    private File pathDir;
    private File pathZip;
    /**
     * Holds both files and directories in walk order; only the files are written.
     */
    private List<File> fileList = new ArrayList<>();
    private int numOfFiles = 0;
    private static final String TAG_PROGRESS_FRAGMENT = "TAG_PROGRESS_FRAGMENT";

    /**
     * Protected, so code outside this package creates it through a subclass, which can also
     * override onSuccess.
     */
    protected CreateArchiveTask(Context context, File pathDir, File pathZip) {
        this.contextRef = new WeakReference<>(context);
        this.pathDir = pathDir;
        this.pathZip = pathZip;
    }

    private void showDialog(int max) {
        Bundle bundle = new Bundle();
        bundle.putString("title", "");
        bundle.putString("message", "Архивирование логов...");
        bundle.putBoolean("cancelable", false);
        bundle.putInt("max", max);
        DialogFragment progressDialogFragment = ProgressDialogFragment.newInstance();
        progressDialogFragment.setArguments(bundle);
        progressDialogFragment.show(((FragmentActivity) contextRef.get()).getSupportFragmentManager(), TAG_PROGRESS_FRAGMENT);
    }

    private ProgressDialogFragment getProgressDialogFragment() {
        return ((ProgressDialogFragment) ((FragmentActivity) contextRef.get()).getSupportFragmentManager().findFragmentByTag(TAG_PROGRESS_FRAGMENT));
    }

    /**
     * Recurses depth-first and returns the running total kept in numOfFiles, not a count for this
     * directory alone: two files at the top plus three in one subfolder make the outer call return
     * 5. If listFiles yields null, the for-each throws NullPointerException, which lands in the
     * catch.
     */
    private int getAllFiles(File dir) {
        try {
            File listFile[] = dir.listFiles();
            for (File file : listFile) {
                fileList.add(file);
                if (file.isDirectory()) {
                    getAllFiles(file);
                } else {
                    numOfFiles++;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Setting errorText here makes doInBackground report failure, since it succeeds only
            // while errorText is null.
            errorText = "Папка " + dir.getPath() + " недоступна"; // no archive of what could not be listed
        }
        return numOfFiles;
    }

    private void writeZipFile(File directoryToZip) {
        try (FileOutputStream fos = new FileOutputStream(pathZip);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            // Counts written files so progress runs from 1 up to the total given as the dialog's
            // max.
            int i = 0;
            for (File file : fileList) {
                if (!file.isDirectory()) {
                    addToZip(directoryToZip, file, zos);
                    publishProgress(++i);
                }
            }
        }
        catch (FileNotFoundException exc) {
            errorText = exc.getMessage();
        }
        catch (IOException exc) {
            errorText = exc.getMessage();
        }
    }

    private void addToZip(File directoryToZip, File file, ZipOutputStream zos) throws IOException {

        try (FileInputStream fis = new FileInputStream(file)) {
            // Cutting the directory's canonical path plus one separator leaves the entry name:
            // with /data/logs and /data/logs/a/b.txt it gives a/b.txt.
            String relativeFilePath = file.getCanonicalPath().substring(directoryToZip.getCanonicalPath().length() + 1, // Путь до файла (включая имя самого файла) без общего пути к архивируемой папке
                    file.getCanonicalPath().length());
            ZipEntry zipEntry = new ZipEntry(relativeFilePath);
            zos.putNextEntry(zipEntry);
            byte[] bytes = new byte[1024];
            int length;
            // read returns -1 at end of file; with a non-empty buffer it does not return 0.
            while ((length = fis.read(bytes)) >= 0) {
                zos.write(bytes, 0, length);
            }
            zos.closeEntry();
        }

    }

    @Override
    protected void onPreExecute() {
        showDialog(getAllFiles(pathDir));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        writeZipFile(pathDir);
        return errorText == null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        ProgressDialogFragment progressDialogFragment = getProgressDialogFragment();
        // If no fragment with the tag is found, the update is dropped.
        if (progressDialogFragment == null)
            return;
        progressDialogFragment.updateProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        ProgressDialogFragment progressDialogFragment = getProgressDialogFragment();
        // Without the dialog the task ends silently: no error dialog appears and onSuccess is not
        // called.
        if (progressDialogFragment == null)
            return;
        if (!result) {
            new AlertDialog.Builder(contextRef.get())
                    .setTitle("Ошибка")
                    .setMessage(errorText)
                    .setCancelable(false)
                    .setPositiveButton("Отмена", (dialog, which) -> progressDialogFragment.dismissAllowingStateLoss())
                    .show();
        } else {
            progressDialogFragment.dismissAllowingStateLoss();
            onSuccess();
        }
    }

    /**
     * Empty hook run on the UI thread after a successful archive; subclasses override it.
     */
    public void onSuccess(){
    }

}
