/*
 * Shows the device settings menu and, on each fresh start, first clears the two settings stores
 * and checks that the driver service is active and the device is reachable. If any check fails, an
 * error dialog replaces the menu. Taps on menu items open a details fragment beside the menu in
 * landscape, or a separate PropertiesActivity in portrait. Entries in the CHANGED_ITEMS
 * preferences are treated as pending edits. On back, the user is asked to apply them, and
 * WritePropertiesTask writes them through the driver service behind a progress dialog, then
 * finishes the activity.
 */
package ru.obvonex.drivers10.service.ui.device_parameters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import java.util.Map;

import ru.obvonex.drivers10.service.Consts;
import ru.obvonex.drivers10.service.CustomApplication;
import ru.obvonex.drivers10.service.DriverService;
import ru.obvonex.drivers10.service.R;
import ru.obvonex.drivers10.service.Result;
import ru.obvonex.drivers10.service.ui.ProgressDialogFragment;
import ru.obvonex.drivers10.service.ui.device_parameters.menu.MenuFragment;
import ru.obvonex.drivers10.service.ui.device_parameters.menu.MenuItem;
import ru.obvonex.drivers10.service.ui.device_parameters.section.PropertiesActivity;
import ru.obvonex.drivers10.service.ui.device_parameters.section.PropertiesFragment;
import ru.obvonex.drivers10.service.ui.device_parameters.section.items.Property;

public class DevicePropertiesActivity extends BasePropertiesActivity implements MenuFragment.OnMenuClickListener,
    PropertiesFragment.OnPropertyClicked {
  private static final String TAG_MENU_FRAGMENT = "TAG_MENU_FRAGMENT";
  private static final String TAG_PROGRESS_FRAGMENT = "TAG_PROGRESS_FRAGMENT";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set when a check fails, so that the menu fragment is not added and only the error dialog is
    // shown; its OK button finishes the activity.
    boolean error = false;
    // Clearing and checks run only on first creation; after recreation such as a rotation, the
    // stores keep their values and the fragment manager restores the menu fragment itself.
    if (savedInstanceState == null) {
      // commit() writes synchronously, so both stores are empty before the menu fragment is
      // created further down.
      getSharedPreferences(Consts.PROPERTIES_STORAGE, Context.MODE_PRIVATE).edit().clear().commit();
      getSharedPreferences(Consts.CHANGED_ITEMS, Context.MODE_PRIVATE).edit().clear().commit();
      // Checks run in order, and the first that fails shows its dialog and skips the rest: an
      // inactive service stops fptr() being called, and a connected flag is checked before the
      // live connection state.
      if (!((CustomApplication) getApplication()).isServiceActive()) {
        error = true;
        new AlertDialog.Builder(this)
            .setTitle("Ошибка")
            .setMessage("Драйвер ККТ не активен")
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> finish())
            .show();
      } else if (!fptr().isConnected()) {
        error = true;
        new AlertDialog.Builder(this)
            .setTitle("Ошибка")
            .setMessage("Нет соединения с ККТ")
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> finish())
            .show();
      } else if (fptr().checkConnectionState().isError()) {
        error = true;
        new AlertDialog.Builder(this)
            .setTitle("Ошибка")
            .setMessage("Потеряна связь с ККТ")
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> finish())
            .show();
      }
    }
    setContentView(R.layout.activity_device_properties);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setHomeButtonEnabled(true);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    if (savedInstanceState == null && !error) {
      Fragment fragment = MenuFragment.newInstance();
      // The menu fragment receives this activity's intent extras as its arguments.
      fragment.setArguments(getIntent().getExtras());
      getSupportFragmentManager().beginTransaction().replace(R.id.menu, fragment, TAG_MENU_FRAGMENT).commit();
    }
  }

  private DriverService fptr() {
    return ((CustomApplication) getApplication()).service();
  }

  @Override
  public boolean onNavigateUp() {
    onBackPressed();
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(android.view.MenuItem item) {
    // handle arrow click here
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    // With no pending edits, back behaves normally. Otherwise OK starts the write task, which
    // finishes the activity itself, while Cancel discards the edits and goes back.
    if (getSharedPreferences(Consts.CHANGED_ITEMS, Context.MODE_PRIVATE).getAll().isEmpty()) {
      super.onBackPressed();
    } else {
      new AlertDialog.Builder(this)
          .setMessage("Применить изменения?")
          .setCancelable(false)
          .setPositiveButton(android.R.string.ok, (dialog, id) -> new WritePropertiesTask().execute())
          .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
            getSharedPreferences(Consts.CHANGED_ITEMS, Context.MODE_PRIVATE).edit().clear().commit();
            super.onBackPressed();
          }).show();
    }
  }

  @Override
  public void onMenuClick(MenuItem item) {
    showSubMenu(item);
  }

  /**
   * Landscape orientation is what selects the two-pane layout; no screen size is considered.
   */
  private boolean isMultiPane() {
    return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  /**
   * The item's content travels as ARG_PARAMETERS in both modes; only the separate activity also
   * receives the title.
   */
  private void showSubMenu(MenuItem item) {
    Bundle args = new Bundle();
    args.putString(PropertiesFragment.ARG_PARAMETERS, item.content);
    if (isMultiPane()) {
      Fragment fragment = PropertiesFragment.newInstance();
      fragment.setArguments(args);
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.replace(R.id.details, fragment);
      ft.commit();
    } else {
      Intent intent = new Intent();
      args.putString(PropertiesActivity.ARG_TITLE, item.title);
      intent.putExtras(args);
      intent.setClass(DevicePropertiesActivity.this, PropertiesActivity.class);
      startActivity(intent);
    }
  }

  @Override
  public void onPropertyClicked(Property item) {
    // Delegates to the inherited processPropertyClicked.
    processPropertyClicked(item);
  }

  /**
   * Looked up by tag on every call instead of being held in a field, so callers get null when the
   * dialog is not attached.
   */
  private ProgressDialogFragment getProgressDialogFragment() {
    return (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(TAG_PROGRESS_FRAGMENT);
  }

  /**
   * Writes each pending key with writeSetting, then calls commitSettings once. With 3 changed
   * keys, the dialog's max is 3 and progress reaches 3 before the commit.
   */
  private class WritePropertiesTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Set on the background thread when a write or commit fails, and read later in onPostExecute.
     */
    private String errorText;
    private Map<String, ?> properties;

    private void showDialog(int maximum) {
      Bundle bundle = new Bundle();
      bundle.putString("title", "");
      bundle.putString("message", "Производится запись настроек...");
      bundle.putBoolean("cancelable", false);
      bundle.putInt("max", maximum);

      DialogFragment dialog = ProgressDialogFragment.newInstance();
      dialog.setArguments(bundle);
      dialog.show(getSupportFragmentManager(), TAG_PROGRESS_FRAGMENT);
    }

    @Override
    protected void onPreExecute() {
      // The snapshot is taken on the main thread before the background work starts; its size
      // becomes the progress maximum.
      properties = getSharedPreferences(Consts.CHANGED_ITEMS, Context.MODE_PRIVATE).getAll();
      showDialog(properties.size());
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      int progress = 0;
      // Stops at the first failing key. Keys already written are not rolled back, and
      // commitSettings is not reached.
      for (String key : properties.keySet()) {
        Result result = fptr().writeSetting(key, properties.get(key));
        if (result.isError()) {
          errorText = getString(R.string.write_parameter_error, key, result.getErrorCode(), result.getErrorDescription());
          return false;
        }
        progress++;
        publishProgress(progress);
      }

      // Runs only after every key was written without error; with no keys, it is the only call
      // made.
      Result result = fptr().commitSettings();
      if (result.isError()) {
        errorText = getString(R.string.commit_parameters_error, result.getErrorCode(), result.getErrorDescription());
        return false;
      } else {
        return true;
      }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      ProgressDialogFragment progressDialog = getProgressDialogFragment();
      if (progressDialog == null)
        return;
      progressDialog.updateProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
      ProgressDialogFragment progressDialog = getProgressDialogFragment();
      // Pending edits are cleared whatever the outcome, and before the dialog check, so a failed
      // write leaves nothing queued.
      getSharedPreferences(Consts.CHANGED_ITEMS, Context.MODE_PRIVATE).edit().clear().commit();
      // With no progress dialog attached, the method returns without showing an error and without
      // finishing.
      if (progressDialog == null)
        return;
      // On failure, the progress dialog stays visible under the error alert until its button
      // dismisses both and finishes the activity.
      if (!result) {
        new AlertDialog.Builder(DevicePropertiesActivity.this)
            .setTitle("Ошибка")
            .setMessage(errorText)
            .setCancelable(false)
            .setPositiveButton("Отмена", (dialogInterface, i) -> {
              progressDialog.dismissAllowingStateLoss();
              finish();
            }).show();
      } else {
        progressDialog.dismissAllowingStateLoss();
        finish();
      }
    }
  }
}
