/*
 * Copies one file to a destination and then deletes the source, with a progress dialog scaled to
 * 100 steps. onPreExecute records the source size and shows the dialog, doInBackground copies in 1
 * KB reads and publishes progress, and onPostExecute reports either the stored error text or a
 * success message naming the destination folder.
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
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import ru.obvonex.drivers10.service.ui.ProgressDialogFragment;

public class MoveFileTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Weakly held and cast to FragmentActivity for every dialog, so it must be one.
     */
    private WeakReference<Context> contextRef;
    private String errorText;
    private File pathFileSrc;
    private File pathFileDst;
    private long sizeFile = 0;
    private static final String TAG_PROGRESS_FRAGMENT = "TAG_PROGRESS_FRAGMENT";

    public MoveFileTask(Context context, File pathFileSrc, File pathFileDst) {
        this.contextRef = new WeakReference<>(context);
        this.pathFileSrc = pathFileSrc;
        this.pathFileDst = pathFileDst;
    }

    private void showProgressDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("title", "");
        bundle.putString("message", "Сохранение файла...");
        bundle.putBoolean("cancelable", false);
        bundle.putInt("max", 100);
        DialogFragment progressDialogFragment = ProgressDialogFragment.newInstance();
        progressDialogFragment.setArguments(bundle);
        progressDialogFragment.show(((FragmentActivity) contextRef.get()).getSupportFragmentManager(), TAG_PROGRESS_FRAGMENT);
    }

    private ProgressDialogFragment getProgressDialogFragment() {
        return ((ProgressDialogFragment) ((FragmentActivity) contextRef.get()).getSupportFragmentManager().findFragmentByTag(TAG_PROGRESS_FRAGMENT));
    }

    @Override
    protected void onPreExecute() {
        // Size is read on the UI thread before copying starts; it only drives progress, not how
        // much is copied.
        sizeFile = pathFileSrc.length();
        showProgressDialog();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Equal paths skip both the copy and the delete, and the task still reports success.
            if(!pathFileSrc.getPath().equals(pathFileDst.getPath())) {
                try (InputStream in = new FileInputStream(pathFileSrc);
                     OutputStream out = new FileOutputStream(pathFileDst)) {
                    byte[] buf = new byte[1024];
                    int len;
                    int i = 0;
                    int blocks = 0;
                    // Above 100 KB a step is published every kilobytes/100 reads, so a 1024 KB
                    // file advances by one every 10 reads; otherwise each read adds 100/kilobytes,
                    // so a 50 KB file adds 2 per read and reaches 100 after 50 reads. A file under
                    // 1 KB gets step 100 and jumps to full on its first read.
                    long kilobytes = sizeFile / 1024;
                    long step;
                    if (kilobytes > 100)
                        step = kilobytes / 100;
                    else
                        step = kilobytes > 0 ? 100 / kilobytes : 100;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                        if (kilobytes > 100) {                          // размер файла будет больше 100-ти пикселей прогрессбара
                            blocks++;
                            if (blocks % step == 0)
                                publishProgress(++i);
                        } else {                                        // размер файла меньше 100-ти пикселей прогрессбара
                            i = (int) (i + step);
                            publishProgress(i);
                        }
                    }
                }
                // Runs only after the try block has closed both streams, and only if copying threw
                // nothing.
                pathFileSrc.delete();
            }
        } catch (FileNotFoundException exc) {
            errorText = exc.getMessage();
        } catch (IOException exc) {
            errorText = exc.getMessage();
        }
        return errorText == null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        ProgressDialogFragment progressDialogFragment = getProgressDialogFragment();
        if (progressDialogFragment == null)
            return;
        progressDialogFragment.updateProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        ProgressDialogFragment progressDialogFragment = getProgressDialogFragment();
        // If the dialog is not found, neither the error nor the success message is shown.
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
            // The folder shown is the destination path cut at its last separator.
            new AlertDialog.Builder(contextRef.get())
                    .setTitle("Сообщение")
                    .setMessage("Файл "+pathFileSrc.getName()+" успешно записан в\n"+pathFileDst.getPath().substring(0, pathFileDst.getPath().lastIndexOf(File.separator)))
                    .setCancelable(false)
                    .setPositiveButton("OK", (dialog, which) -> {
                    })
                    .show();
        }
    }
}
