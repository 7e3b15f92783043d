/*
 * Shares a 360 video project to Facebook: it handles login and permission checks, then uploads the
 * file in chunks through the Graph API. A click on the confirm or target-change view checks the
 * current access token. If permissions are missing, the view id is stored and a login starts, and
 * the login success callback replays that click through continuePendingAction. startUpload checks
 * the file, loads the profile and tells the hosting Delegate it is ready to share. uploadVideo
 * then alternates uploadNextChunk and onCompleted through the start, transfer and finish phases,
 * sharing uploadParams, fileStream and bytesSent between them, and resetUpload clears that state
 * after completion, error or cancel. setVideo must run before shareVideo, since startUpload reads
 * videoProject.
 */
package com.ixrora.video360editor.ui.activities.save;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixrora.video360editor.R;
import com.ixrora.video360editor.VideoProject;
import com.ixrora.video360editor.media.VideoMedia;
import com.ixrora.video360editor.ui.Dialogs;
import com.ixrora.video360editor.util.Analytics;
import com.ixrora.video360editor.util.AppUtils;
import com.ixrora.video360editor.util.ImageUtil;
import com.ixrora.video360editor.util.StringUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.File;
import java.io.FileInputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener, progress-dialog cancel listener, target-dialog listener
 * and Graph progress callback, so every upload request posts back into onCompleted and onProgress
 * here.
 */
public class FacebookSharingFragment extends Fragment implements DialogInterface.OnCancelListener,
                                                View.OnClickListener, SharingTargetDialog.TargetSelectionListener,
                                                GraphRequest.OnProgressCallback {

  /**
   * Callbacks to the host activity; onAttach throws unless the context implements this.
   */
  public interface Delegate {
    void onShareSuccess(Fragment fragment);
    void onShareError(Fragment fragment);
    void onReadyToShare(Fragment fragment);
  }

  private EditText description;
  private ProgressDialog progressDialog;
  private SharingTarget sharingTarget;
  private TextView userNameView, taggedView;
  private ImageView profileImage;
  private Spinner privacySpinner;
  private View privacyTapView;
  private CheckBox autoTagCheckBox;

  /**
   * One bundle reused across all requests of an upload session, holding upload_phase,
   * upload_session_id, offsets, chunk bytes and finish metadata; null means the next
   * uploadNextChunk sends the start request.
   */
  private Bundle uploadParams;
  private VideoProject videoProject;
  private CallbackManager callbackManager;
  private Delegate delegate;

  /**
   * Built in loadProfile from the logged-in Profile; supplies the picture for targets with the
   * default picture and the header when the target is switched back to "me".
   */
  private SharingTarget myProfile;
  private String profileName; // name shown in the profile header

  // state
  private AtomicBoolean
      cancelled = new AtomicBoolean(false), // track when cancelled
      profileLoaded = new AtomicBoolean(false), // has my profile received data yet?
      profileRequested = new AtomicBoolean(false); // pending request
  /**
   * File length in bytes, accepted only up to Integer.MAX_VALUE; the progress maximum is this
   * divided by 1000, so a 5,000,000 byte file gives a maximum of 5000.
   */
  private int fileSize; // used for the progress maximum
  /**
   * Number of failed responses in a row; onCompleted gives up once incrementing it reaches 5, and
   * success or resetUpload sets it back to 0.
   */
  private AtomicInteger retryCount = new AtomicInteger(0);
  private FileInputStream fileStream;
  /**
   * How far fileStream has advanced into the file, counting skipped and read bytes; compared with
   * the next start offset to decide between rewinding and skipping forward.
   */
  private long bytesSent = 0;
  /**
   * View id whose click continuePendingAction replays after a successful login; -1 means run
   * startUpload instead.
   */
  private int pendingActionId = -1; // share or change sharing selection
  /**
   * Prefix of the Graph path the video is posted to, set by onTargetsChanged.
   */
  private String targetId = "me"; // current sharing target id
  private SharingTarget[] taggedUsers;
  private SharingTarget taggedUser;
  /**
   * Token used for the upload posts; null until uploadNextChunk resolves it, and cleared by
   * resetUpload so each upload resolves it again.
   */
  private AccessToken pageToken = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The login result only reaches the callback below because onActivityResult forwards every
    // result to this manager.
    callbackManager = CallbackManager.Factory.create();

    LoginManager loginManager = LoginManager.getInstance();

    loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
          @Override
          public void onSuccess(LoginResult loginResult) {
            // A login started by requestPermissions ends here, so the action that asked for
            // permissions continues.
            continuePendingAction();
          }

          @Override
          public void onCancel() {
          }

          @Override
          public void onError(FacebookException exception) {
            exception.printStackTrace();
            showToast(R.string.fb_share_unknown_error);
          }
        });

    taggedUser = null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_facebook_sharing, container, false);
    description = (EditText) view.findViewById(R.id.fb_share_desc);
    userNameView = (TextView)view.findViewById(R.id.fb_user_name);
    taggedView = (TextView)view.findViewById(R.id.fb_tagged_selection);
    privacySpinner = (Spinner)view.findViewById(R.id.fb_privacy_spinner);
    privacyTapView = view.findViewById(R.id.fb_share_privacy_tap);
    profileImage = (ImageView)view.findViewById(R.id.fb_profile);
    autoTagCheckBox = (CheckBox)view.findViewById(R.id.fb_share_autotag);

    // Wraps the description over at most 5 lines instead of scrolling sideways.
    description.setMaxLines(5);
    description.setHorizontallyScrolling(false);
    profileImage.setOnClickListener(this);
    taggedView.setOnClickListener(this);
    privacyTapView.setOnClickListener(this);
    view.findViewById(R.id.fb_confirm).setOnClickListener(this);
    view.findViewById(R.id.fb_share_change).setOnClickListener(this);

    return view;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    callbackManager.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Fails fast on attach so later delegate calls need no type check.
    if (context instanceof Delegate) {
      delegate = (Delegate)context;
    } else {
      throw new RuntimeException(context.toString() + " must implement FacebookSharingFragment.Delegate");
    }
  }

  @Override
  public void onDestroyView() {
    // Dismissing here keeps the progress dialog from outliving the view it was created for.
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
    SharingCache.clear();
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Upload callbacks run asynchronously and may arrive after detach, which is why
    // onUploadComplete and showUploadError check delegate for null.
    delegate = null;
    videoProject = null;
    callbackManager = null;
  }

  @Override
  public void onClick(View v) {
    boolean permsNeeded = false;
    // An id-less view is swapped for its root view so the switch below can match an id, and the
    // same id can later be used by continuePendingAction.
    while (v.getId() == View.NO_ID && v.getRootView() != null) {
      v = v.getRootView(); // make sure id is up-to-date
    }
    // Holds the permissions the clicked action needs; if any are missing, the id of the clicked
    // view is stored and a login is requested, so the click is repeated after login.
    Collection<String> prms = new ArrayList<>();
    switch (v.getId()) {
      case R.id.fb_share_change:
        // Changing the target needs the read permissions the target dialog reports for type 0.
        String[] readPermissions = SharingTargetDialog.getRequiredPermissions(0);
        if (readPermissions != null) {
          for (String perm : readPermissions) {
            prms.add(perm);
          }
        }
        permsNeeded = !hasPermissions(prms);
        if (!permsNeeded) {
          showSharingTargetDialog();
        }
        break;
      case R.id.fb_share_privacy_tap:
        if (privacySpinner.isEnabled()) {
          privacySpinner.performClick();
        }
        break;
      case R.id.fb_profile:
        logOut();
        break;
      case R.id.fb_confirm:
        // Posting to a page (target type 2) needs publish_pages; any other target needs
        // publish_actions.
        prms.add(sharingTarget != null && sharingTarget.getType() == 2 ? "publish_pages" : "publish_actions");
        permsNeeded = !hasPermissions(prms);
        if (!permsNeeded) {
          uploadVideo();
        }
        break;
    }
    if (permsNeeded) {
      requestPermissionsFor(prms, v.getId());
    }
  }

  private void showSharingTargetDialog() {
    // Opens the target dialog in mode 2 with the current target preselected; the user's pick comes
    // back through onTargetsChanged with type 2.
    SharingTargetDialog dialog = SharingTargetDialog.newInstance(2,
                sharingTarget != null ? new SharingTarget[]{sharingTarget} : null);
    FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
    transaction.add(dialog, "sharing target dialog");
    transaction.commit();
  }

  public void setVideo(VideoProject videoProject) {
    this.videoProject = videoProject;
  }

  public void shareVideo() {
    // With null, only a present and unexpired token is required; missing one starts a read login
    // whose success runs startUpload, since pendingActionId is still -1.
    if (hasPermissions(null)) {
      startUpload();
    } else {
      requestPermissions(null);
    }
  }

  /**
   * True only for a current, unexpired token that holds every requested permission; a null or
   * empty collection asks only for the valid token.
   */
  private boolean hasPermissions(Collection<String> prms) {
    AccessToken token = AccessToken.getCurrentAccessToken();
    return token != null && !token.isExpired() && (prms == null || prms.isEmpty() ||
        token.getPermissions().containsAll(prms));
  }

  private void requestPermissionsFor(Collection<String> prms, int action) {
    this.pendingActionId = action;
    requestPermissions(prms);
  }

  /**
   * Any permission starting with publish or manage needs a publish login; otherwise, or with null,
   * a read login is used. For example ["publish_pages"] takes the publish branch.
   */
  private void requestPermissions(Collection<String> prms) {
    boolean publishPerms = false;
    if (prms != null) {
      for (String pm : prms) {
        if (pm.startsWith("publish") || pm.startsWith("manage")) {
          publishPerms = true;
          break;
        }
      }
    }
    if (publishPerms) {
      LoginManager.getInstance().logInWithPublishPermissions(this, prms);
    } else {
      LoginManager.getInstance().logInWithReadPermissions(this, prms);
    }
  }

  /**
   * Clears the loaded profile, target and tagging state, then starts a fresh login; its success
   * runs continuePendingAction.
   */
  private void logOut() {
    profileLoaded.set(false);
    sharingTarget = null;
    resetState();
    AccessToken.a(null);
    requestPermissions(null);
  }

  /**
   * Returns tags and privacy to the first spinner item, clearing both the single and multi tag
   * selections and their displayed text.
   */
  private void resetState() {
    SharingCache.clear();
    privacySpinner.setSelection(0);
    taggedUsers = null;
    taggedUser = null;
    updateTaggedText();
  }

  /**
   * -1 means the login came from shareVideo or logOut, so upload preparation restarts; otherwise
   * the stored view is clicked again, which rechecks permissions before acting.
   */
  private void continuePendingAction() {
    if (pendingActionId == -1) {
      startUpload();
    } else {
      View v = getView().findViewById(pendingActionId);
      if (v != null) {
        v.performClick();
      }
    }
    // Reset afterwards so that a later login with no stored action defaults to startUpload.
    pendingActionId = -1;
  }

  private void startUpload() {
    VideoMedia vid = videoProject.getMedia();
    File file = new File(vid.getPath());
    if (!file.exists() || !file.canRead()) {
      showToast(R.string.oops_share_file_unreadable);
    } else {
      long size = file.length();
      // Sizes and offsets are handled as int, so a file of about 3 GB is refused here.
      if (size > Integer.MAX_VALUE) {
        showToast(R.string.too_big_share_facebook);
      } else {
        fileSize = (int) size;
        // loadProfile ends with onReadyToShare itself, so only one of the two branches notifies
        // the delegate.
        if (!profileLoaded.get()) {
          loadProfile();
        } else {
          delegate.onReadyToShare(this);
        }
      }
    }
  }

  private void showToast(int id) {
    AppUtils.showToast(getResources().getString(id), true);
  }

  private void showProfile(SharingTarget target) {
    profileName = target.getName();
    userNameView.setText(profileName);
    if (StringUtil.isNotEmpty(target.getPictureUrl())) {
      // Targets carrying SharingTarget.DEFAULT_PICTURE show the user's own picture once myProfile
      // is known.
      String picUrl = target.getPictureUrl().equals(SharingTarget.DEFAULT_PICTURE) && myProfile != null ?
                          myProfile.getPictureUrl() : target.getPictureUrl(); // default -> my profile
      ImageUtil.loadImage(profileImage, picUrl);
    } else {
      profileImage.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
    }
  }

  /**
   * Works in two passes. With profileLoaded false it shows a message and sends one "me" request,
   * guarded by profileRequested. The callback sets profileLoaded and calls back in, and that pass
   * reads the cached Profile, builds myProfile, fills the header and privacy spinner and notifies
   * the delegate. The delegate is notified even when no Profile is cached.
   */
  private void loadProfile() {
    if (profileLoaded.get()) {
      Profile.fetchProfileForCurrentAccessToken();
      Profile profile = Profile.getCurrentProfile();
      profileLoaded.set(true);
      if (profile != null) {
        // Picture is requested as a square whose side is this dimension resource in pixels.
        int sq = getResources().getDimensionPixelSize(R.dimen.fb_share_profile_pic_dims);
        String profUrl = profile.getProfilePictureUri(sq, sq).toString();
        myProfile = new SharingTarget(profUrl, profile.getId(), profile.getName());
        showProfile(myProfile);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                R.layout.spinner_item_translucent_white,
                getResources().getStringArray(R.array.fb_privacy_options));
        adapter.setDropDownViewResource(R.layout.spinner_item_translucent_white_dialog);
        privacySpinner.setAdapter(adapter);
      }
      delegate.onReadyToShare(this);
    } else {
      AppUtils.showMessage(getResources().getString(R.string.fb_get_profile));
      if (!profileRequested.get()) {
        profileRequested.set(true);
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                                                         new GraphRequest.GraphJSONObjectCallback() {
          @Override
          public void onCompleted(JSONObject object, GraphResponse response) {
            FacebookSharingFragment.this.profileLoaded.set(true);
            FacebookSharingFragment.this.profileRequested.set(false);
            FacebookSharingFragment.this.loadProfile();
          }
        });
        request.executeAsync();
      }
    }
  }

  /**
   * The dialog is built once and reused. Its cancel override only flags cancellation through
   * onCancel, and the upload loop notices the flag at its next step. The maximum is in thousands
   * of bytes to match onProgress.
   */
  private void uploadVideo() {
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog) {
        @Override
        public void cancel() {
          FacebookSharingFragment.this.onCancel(progressDialog);
        }
      };
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      progressDialog.setCancelable(true);
      progressDialog.setMax(fileSize / 1000);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
          getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          dialogInterface.cancel();
        }
      });
      FacebookSdk.setOnProgressThreshold(1000); // ensure won't call back too quickly
      Analytics.shareStarted("facebook");
    }
    // Clears any earlier session's bundle, token and stream first, so every confirm begins with a
    // start-phase request.
    resetUpload();
    progressDialog.show();
    uploadNextChunk();
  }

  /**
   * Each call checks for cancellation, resolves the posting token, prepares the bundle for the
   * next phase from the offsets stored by onCompleted, and posts it. Error retries reuse the same
   * bundle.
   */
  private void uploadNextChunk() {
    if (cancelled.get()) {
      resetUpload();
      return;
    } else if (pageToken == null) {
      // Page targets are posted with the page's own token: me/accounts is searched for the page
      // id, and on success this method runs again with pageToken set. Other targets use the user's
      // token.
      if (sharingTarget != null && sharingTarget.getType() == 2) {
        // fetch the page-specific access token
        GraphRequest accessTokenRequest = GraphRequest.newGraphPathRequest(
            AccessToken.getCurrentAccessToken(), "me/accounts",
            new GraphRequest.Callback() {
              @Override
              public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                  showUploadError(R.string.fb_share_unknown_error,
                      new Exception(response.getError().toString()));
                } else {
                  try {
                    JSONArray pages = response.getJSONObject().getJSONArray("data");
                    JSONObject pageData = null;
                    for (int srch = 0; srch < pages.length(); srch++) {
                      JSONObject candidate = pages.getJSONObject(srch);
                      if (candidate.getString("id").equals(sharingTarget.getId())) {
                        pageData = candidate;
                        break;
                      }
                    }
                    if (pageData == null) {
                      throw new Exception("Matching page not found in list of accounts!");
                    }
                    // The new token carries the page's access_token and a fixed permission list;
                    // the remaining constructor arguments are taken from the current user token.
                    pageToken = new AccessToken(pageData.getString("access_token"),
                        AccessToken.getCurrentAccessToken().i(),
                        AccessToken.getCurrentAccessToken().i(),
                        Arrays.asList("publish_actions", "manage_pages", "publish_pages"),
                        null,
                        null,
                        AccessToken.getCurrentAccessToken().c(),
                        AccessToken.getCurrentAccessToken().g());
                    uploadNextChunk(); // continue on
                  } catch (Exception exc) {
                    showUploadError(R.string.fb_share_unknown_error, exc);
                  }
                }
              }
            });
        accessTokenRequest.executeAsync();
        return;
      } else {
        pageToken = AccessToken.getCurrentAccessToken();
      }
    }
    File file = new File(videoProject.getMedia().getPath());
    try {
      // The start request sends only the size; its response supplies the session id and the first
      // offsets.
      if (uploadParams == null) { // make the start request
        uploadParams = new Bundle();
        uploadParams.putString("upload_phase", "start");
        uploadParams.putInt("file_size", (int) file.length());
      } else {
        // An error retry arrives here with the same bundle. A stored start or finish is sent again
        // as it is, and any other bundle without offsets sends nothing.
        if (!uploadParams.containsKey("start_offset")) {
          // only a pending start or finish request is sent again
          if (!uploadParams.containsKey("upload_phase") ||
              !(uploadParams.get("upload_phase").equals("finish") ||
                uploadParams.get("upload_phase").equals("start"))) {
            return;
          }
        } else {
          // Offsets come from the last response. For example start 1048576 and end 2097152 give a
          // 1048576 byte chunk. When end is not above start, no more bytes are wanted and the
          // finish request is prepared.
          int start = uploadParams.getInt("start_offset");
          int chunkSize = uploadParams.getInt("end_offset") - start;
          if (chunkSize < 1) {
            uploadParams.putString("upload_phase", "finish");
            setProgressMessage(R.string.finishing_up);
            // Drops the transfer-only keys so the finish request carries only the session and the
            // video metadata.
            uploadParams.remove("start_offset");
            uploadParams.remove("end_offset");
            uploadParams.remove("video_file_chunk");
            String desc = description.getText().toString();
            if (StringUtil.isNotEmpty(desc)) {
              uploadParams.putString("description", desc);
            }
            String privacyName = getPrivacyValue();
            if (privacyName != null) {
              // Builds a JSON string such as {"value":"ALL_FRIENDS"}. For another user's target it
              // becomes CUSTOM with an allow entry holding that user's id.
              String privacy = "{\"value\":\"" + privacyName;
              if (isOtherUserTarget()) {
                privacy += "\",\"allow\":\""+sharingTarget.getId();
              }
              privacy += "\"}";
              uploadParams.putString("privacy", privacy);
            }
            uploadParams.putBoolean("spherical", true);
            // A non-empty guide takes precedence; otherwise any stored initial view is sent, with
            // angles[0] as heading and angles[1] as pitch.
            String guidance = videoProject.getMedia().getGuide();
            if (!guidance.isEmpty()) {
              uploadParams.putBoolean("guide_enabled", true);
              uploadParams.putString("guide", guidance);
            } else {
              if (videoProject.getMedia().hasInitialView()) {
                int[] angles = videoProject.getMedia().getInitialView();
                uploadParams.putInt("initial_pitch", angles[1]);
                uploadParams.putInt("initial_heading", angles[0]);
              }
            }
          } else {
            uploadParams.putString("upload_phase", "transfer");
            // A retried chunk whose bytes were already read is re-sent from a reopened stream,
            // because the stream cannot move backwards.
            if (bytesSent > start) { // need to go back to beginning
              fileStream.close();
            }
            if (fileStream == null || bytesSent > start) {
              fileStream = new FileInputStream(file);
              bytesSent = 0;
            }
            byte[] chunk = new byte[chunkSize];
            // skip to starting point
            if (bytesSent < start) {
              // skip may move fewer bytes than asked, so it repeats until bytesSent reaches the
              // start offset.
              while (bytesSent < start) { // continue until reached desired location
                bytesSent += fileStream.skip(start - bytesSent);
              }
            }
            // One read may return fewer bytes than requested, so further reads fill the rest of
            // the chunk until it is full or the stream ends.
            int numBytesRead = fileStream.read(chunk);
            while (numBytesRead > -1 && numBytesRead < chunkSize) {
              // fill the rest of the chunk
              int read = fileStream.read(chunk, numBytesRead, chunkSize - numBytesRead);
              if (read < 1) {
                numBytesRead = read;
              }
              numBytesRead += read;
            }
            // Advancing by the bytes read lets a retry of the same offsets see bytesSent above
            // start and rewind.
            bytesSent += numBytesRead;
            uploadParams.putByteArray("video_file_chunk", chunk);
          }
        }
      }
    } catch (Exception exc) {
      // Any I/O or bundle failure while preparing a request ends the upload through
      // showUploadError, which resets the state.
      showUploadError(R.string.oops_fb_json_exception, exc);
      return;
    }
    // For example "me/videos" for the user's own timeline or the page id followed by "/videos";
    // passing this makes onProgress and onCompleted receive the request's progress and result.
    String apiPath = targetId + "/videos";
    GraphRequest request = GraphRequest.newPostRequest(pageToken, apiPath, null, this);
    request.setParameters(uploadParams);
    request.executeAsync();
  }

  /**
   * Called once a response carries "success". State is reset first; the dialog is shown only while
   * a context exists.
   */
  private void onUploadComplete(JSONObject response) {
    resetUpload();
    try {
      if (response.getBoolean("success")) {
        if (getContext() != null) {
          Dialogs.showMessage(getContext(), "fbSuccessDialog", false,
              R.drawable.ic_popup_congrats, R.string.congrats, R.string.fb_upload_success);
        }
        if (delegate != null) {
          delegate.onShareSuccess(this);
        }
      } else {
        showUploadError(R.string.fb_share_unknown_error,
            new Exception("No success in response "+response.toString()));
      }
    } catch (JSONException exc) {
      showUploadError(R.string.fb_share_unknown_error, exc);
    }
    Analytics.shareFinished("facebook");
  }

  /**
   * Shows the error dialog if still attached, resets the upload and tells the delegate; a null
   * exception skips the stack trace.
   */
  private void showUploadError(int resID, Exception exc) {
    if (getContext() != null) {
      Dialogs.showMessage(getContext(), null, false, R.drawable.ic_popup_oops,
          R.string.dialog_error_title, resID);
    }
    if (exc != null) {
      exc.printStackTrace();
    }
    resetUpload();
    if (delegate != null) {
      delegate.onShareError(this);
    }
  }

  /**
   * Used for the finishing and cancelling messages: the bar turns indeterminate and the number and
   * percent labels are hidden.
   */
  private void setProgressMessage(int resID) {
    if (progressDialog != null) {
      progressDialog.setIndeterminate(true);
      progressDialog.setMessage(getResources().getString(resID));
      progressDialog.setProgressNumberFormat(null);
      progressDialog.setProgressPercentFormat(null);
    }
  }

  /**
   * A type 0 target other than "me" means posting on the user's own feed while allowing that
   * person, which forces CUSTOM privacy.
   */
  private boolean isOtherUserTarget() {
    return sharingTarget != null && sharingTarget.getType() == 0 &&
                !sharingTarget.getId().equals("me");
  }

  /**
   * Maps the selected spinner label to a Graph privacy value, comparing against the same string
   * resources the spinner shows. A label matching none returns null, and then no privacy parameter
   * is sent.
   */
  private String getPrivacyValue() {
    Object selected = privacySpinner.getSelectedItem();
    String val = selected != null ? selected.toString() : "";
    Resources r = getResources();
    if (val.equals(r.getString(R.string.fb_privacy_custom)) || isOtherUserTarget()) {
      return "CUSTOM";
    }
    if (val.equals(r.getString(R.string.fb_privacy_all))) {
      return "EVERYONE";
    }
    if (val.equals(r.getString(R.string.fb_privacy_friends))) {
      return "ALL_FRIENDS";
    }
    if (val.equals(r.getString(R.string.fb_privacy_self))) {
      return "SELF";
    }
    return null;
  }

  private void closeFileStream() {
    // Close errors are ignored because the stream is discarded either way.
    if (fileStream != null) {
      try {
        fileStream.close();
      } catch (Exception exc) {
        // ignore close failure
      }
      fileStream = null;
    }
    bytesSent = 0;
  }

  /**
   * Returns every upload field to its starting point and sets the dialog back to determinate
   * percent and count display, so the next uploadVideo starts a new session.
   */
  private void resetUpload() {
    pageToken = null;
    cancelled.set(false);
    retryCount.set(0);
    if (uploadParams != null) {
      uploadParams.clear();
    }
    uploadParams = null;
    closeFileStream();
    if (progressDialog != null) {
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      progressDialog.setProgress(0);
      progressDialog.setIndeterminate(false);
      progressDialog.setMessage(getResources().getString(R.string.uploading));
      progressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
      progressDialog.setProgressNumberFormat("%1d / %2d");
    }
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    // Only sets the flag and the message; the request in flight still completes, and onCompleted
    // or uploadNextChunk then resets the upload.
    cancelled.set(true);
    setProgressMessage(R.string.cancelling);
  }

  @Override
  public void onTargetsChanged(int type, SharingTarget[] targets) {
    if (type == 0) { // single
      taggedUser = targets.length >= 1 ? targets[0] : null;
    } else if (type == 1) { // multi
      taggedUsers = targets.length >= 1 ? targets : null;
      updateTaggedText();
    } else if (type == 2) {
      if (targets.length >= 1) {
        sharingTarget = targets[0];
        boolean isMine = sharingTarget.getId().equals("me");
        if (!isMine) {
          resetState();
        }
        if (!targetId.equals(sharingTarget.getId())) {
          showProfile(isMine ? myProfile : sharingTarget);
        }
        privacySpinner.setEnabled(isMine);
        privacyTapView.setVisibility(isMine ? View.VISIBLE : View.GONE);
        targetId = sharingTarget.getType() == 0 ?
                       "me" : sharingTarget.getId();
      }
    }
  }

  /**
   * Builds text such as the profile name, a dash, the with-person phrase and the first tagged
   * name. With three tagged users, the conjunction and the plural string for 2 are appended. No
   * tagged users gives empty text.
   */
  private void updateTaggedText() {
    SpannableStringBuilder taggedText = new SpannableStringBuilder("");
    if (taggedUsers != null) {
      int wint = ContextCompat.getColor(getActivity(), R.color.v360_pink);
      Spannable t = new SpannableString(profileName);
      wint = ContextCompat.getColor(getActivity(), R.color.transparent);
      t.setSpan(new ForegroundColorSpan(wint), 0, profileName.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      taggedText.append(t).append(" \u2014 ");
      taggedText.append(getResources().getString(R.string.with_person)).append(" ");
      String name = taggedUsers[0].getName();
      t = new SpannableString(name);
      wint = ContextCompat.getColor(getActivity(), R.color.v360_pink);
      t.setSpan(new ForegroundColorSpan(wint), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      taggedText.append(t);
      if (taggedUsers.length > 1) {
        int quant = taggedUsers.length - 1;
        taggedText.append(" ").append(getResources().getString(R.string.person_list_conjunction))
            .append(" ");
        String ft = getResources().getQuantityString(R.plurals.people_quantity,
            quant, quant);
        t = new SpannableString(ft);
        wint = ContextCompat.getColor(getActivity(), R.color.v360_pink);
        t.setSpan(new ForegroundColorSpan(wint), 0, ft.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        taggedText.append(t);
      }
    }
    taggedView.setText(taggedText);
  }

  @Override
  public void onDialogClosed(int type) {
  }

  @Override
  public boolean checkPermissions(String[] permissions, final int onSuccessResID) {
    return checkPermissions(Arrays.asList(permissions), onSuccessResID);
  }

  private boolean checkPermissions(List<String> permissions, final int onSuccessResID) {
    boolean hasIt = hasPermissions(permissions);
    if (!hasIt) {
      requestPermissionsFor(permissions, onSuccessResID);
    }
    return hasIt;
  }

  @Override
  public void onProgress(long current, long max) {
    if (uploadParams.containsKey("end_offset")) {
      int endOff = uploadParams.getInt("end_offset");
      int startOff = uploadParams.getInt("start_offset");
      int chunkDone = (int) ((endOff-startOff)*((float)current/(float)max));
      if (progressDialog != null) {
        progressDialog.setProgress((chunkDone+startOff)/1000);
      }
    }
  }

  @Override
  public void onCompleted(GraphResponse response) {
    if (cancelled.get()) {
      resetUpload();
    } else if (response.getError() != null) {
      // Make a few retries before giving up.
      if (AppUtils.isNetworkAvailable(getContext()) && retryCount.incrementAndGet() < 5) {
        uploadNextChunk();
      } else {
        showUploadError(R.string.fb_share_unknown_error, null);
      }
    } else {
      retryCount.set(0);
      try {
        JSONObject respData = response.getJSONObject();
        if (respData.has("success")) {
          onUploadComplete(respData);
          return;
        }
        if (respData.has("upload_session_id")) {
          uploadParams.putString("upload_session_id", respData.getString("upload_session_id"));
        }
        if (respData.has("start_offset")) {
          uploadParams.putInt("start_offset", respData.getInt("start_offset"));
          progressDialog.setProgress(uploadParams.getInt("start_offset")/1000);
        }
        if (respData.has("end_offset")) {
          uploadParams.putInt("end_offset", respData.getInt("end_offset"));
        }
        // A response with neither a session id nor a start offset empties the bundle, so the
        // following uploadNextChunk finds no phase or offsets and sends nothing.
        if (!respData.has("upload_session_id") && !respData.has("start_offset")) {
          uploadParams.clear();
        }
      } catch (Exception exc) {
        showUploadError(R.string.oops_fb_json_exception, exc);
        return;
      }
      uploadNextChunk();
    }
  }
}
