/*
 * Exercises ProfileActivity for a signed-in user. The tests cover editing the name and e-mail,
 * taking a picture with the camera or picking one from the gallery, a gallery picture that can't
 * be stored, and sharing the referral code. Native graphics mode makes Robolectric really encode
 * and decode bitmaps, so sizes and dimensions are real. Results arrive asynchronously, so the
 * tests poll ProfileActivity.imageFile, the preferences or the latest toast before asserting.
 */
package com.mimemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.mimemex.model.SignInResponse;
import com.mimemex.utility.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileActivityTest extends AppTest {

    @Before
    public void signUp() throws Exception {
        signIn();
    }

    @Test
    public void editProfileChecksFieldsUpdatesBackendAndGoesHome() throws Exception {
        ProfileActivity a = launch(ProfileActivity.class);
        assertEquals("Asha Rao", field(a, R.id.editName).getText().toString());
        assertEquals(MOBILE, field(a, R.id.editMobile).getText().toString());
        assertEquals("asha@mail.in", field(a, R.id.editEmail).getText().toString());
        // An empty name or an empty e-mail stops the update with a toast naming that field.
        assertEquals("Enter name", update(a, "", "new@mail.in"));
        assertEquals("Enter email", update(a, "Asha K", ""));
        update(a, "Asha K", "new@mail.in");
        // Preferences change only after the backend answers. PROFILE stays empty because no
        // picture was chosen.
        await(() -> "Asha K".equals(pref("NAME")));
        assertEquals("new@mail.in", pref("EMAIL"));
        assertEquals("", pref("PROFILE"));
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Signing in again shows that the backend kept the new name and e-mail.
        SignInResponse r = api.signIn(map("mobile", MOBILE, "password", "pw1")).execute().body();
        assertEquals("Asha K", r.getLogin_name());
        assertEquals("new@mail.in", r.getLogin_email());
    }

    @Test
    public void cameraAndGalleryPicturesAreCompressedShownAndSent() throws Exception {
        // FileProvider supplies the content URI the camera writes to, and the resolve info lets
        // the capture intent resolve to an app.
        Robolectric.setupContentProvider(FileProvider.class);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera());
        grant();
        // Built through a controller so the screen can be recreated partway through below.
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity a = screen.get();
        byte[] jpeg = jpeg();

        Intent shot = pick(a, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI names the same file as a.imagePath under the provider's "temp" path.
        assertEquals("content://com.mimemex.provider/temp/" + new File(a.imagePath).getName(), output.toString());
        Files.write(Paths.get(a.imagePath), jpeg);
        // The new instance receives the result, so the picture path has to survive recreation for
        // compressed() to find the file.
        a = screen.recreate().get(); // the screen turned while the camera was open
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
        File fromCamera = compressed(a, null, jpeg.length);

        Intent chooser = pick(a, 1);
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(gallery(a, jpeg)));
        // Passing the camera file as before makes the wait end only once the gallery picture has
        // replaced it.
        File fromGallery = compressed(a, fromCamera, jpeg.length);

        a.findViewById(R.id.update).performClick();
        await(() -> !pref("PROFILE").isEmpty());
        // The backend stores the upload under the user's id. Its size must equal the gallery
        // file's, which shows the compressed copy is what was sent.
        assertEquals("http://localhost:" + server.port() + "/images/" + pref("ID") + ".jpg", pref("PROFILE"));
        assertEquals(fromGallery.length(), new URL(pref("PROFILE")).openStream().readAllBytes().length);
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void galleryPictureThatCannotBeStoredIsNotSent() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        assertTrue(new File(pictures, "MimeMex").createNewFile()); // a file where the folder goes: nothing is written
        grant();
        ProfileActivity a = launch(ProfileActivity.class);
        Intent chooser = pick(a, 1);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(gallery(a, jpeg())));
        CountDownLatch compressed = new CountDownLatch(1);
        // The serial executor runs its tasks one at a time in order, so once this one has counted
        // down, everything queued on it earlier has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(compressed::countDown);
        compressed.await();
        idle();
        // No picture is kept, and the update still goes through without one.
        assertNull(ProfileActivity.imageFile);
        update(a, "Asha K", "new@mail.in");
        await(() -> "Asha K".equals(pref("NAME")));
    }

    @Test
    public void referAFriendSharesTheReferralCode() {
        ProfileActivity a = launch(ProfileActivity.class);
        a.findViewById(R.id.card_refer).performClick();
        // The share text must include the referral code stored at sign-in. The later non-empty
        // check stops the contains test from passing trivially.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Referral Code :" + pref("REFERRAL")));
        assertFalse(pref("REFERRAL").isEmpty());
    }

    private void grant() {
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A gallery picture whose file path the content resolver doesn't give, so only its stream is read. */
    private static Uri gallery(Activity a, byte[] jpeg) {
        // The cursor's single DATA value is null, so the picture can only be read from the stream
        // registered below.
        Uri uri = Uri.parse("content://com.gallery.photos/picture/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][]{{null}});
        shadowOf(a.getContentResolver()).setCursor(uri, cursor);
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg));
        return uri;
    }

    private Intent pick(ProfileActivity a, int option) {
        a.findViewById(R.id.profile_image).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(option == 0 ? "Camera" : "Gallery", list.getAdapter().getItem(option).toString());
        // Picks the option by position: 0 is Camera and 1 is Gallery, as checked above.
        list.performItemClick(null, option, option);
        // The option starts an activity for a result, and its intent is returned so a result can
        // be delivered to it.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    private File compressed(ProfileActivity a, File before, int originalSize) {
        // Waits for a picture file other than before. It must be non-empty, smaller than the
        // original, and 800 pixels wide, half the 1600-pixel source, both on disk and in the image
        // view.
        await(() -> ProfileActivity.imageFile != null && !ProfileActivity.imageFile.equals(before));
        File f = ProfileActivity.imageFile;
        assertTrue(f.length() > 0 && f.length() < originalSize);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        assertEquals(800, o.outWidth);
        Bitmap shown = ((BitmapDrawable) ((android.widget.ImageView) a.findViewById(R.id.profile_image)).getDrawable()).getBitmap();
        assertEquals(800, shown.getWidth());
        return f;
    }

    private static byte[] jpeg() {
        Bitmap b = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        // Every 4th pixel in each direction gets an opaque colour worked out from its position
        // (ORing in 0xFF000000 sets full alpha), which gives the image detail. At quality 100 this
        // JPEG must come out larger than the copy compressed() accepts.
        for (int x = 0; x < 1600; x += 4) for (int y = 0; y < 1200; y += 4) b.setPixel(x, y, 0xFF000000 | (x * 31 + y * 17) * 977);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    private static ResolveInfo camera() {
        // Just enough of an activity entry for the package manager to resolve the capture intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.camera";
        info.activityInfo.name = "com.camera.Capture";
        return info;
    }

    /**
     * Sets both fields, taps update and returns the latest toast's text, or null if none was
     * shown.
     */
    private String update(ProfileActivity a, String name, String email) {
        field(a, R.id.editName).setText(name);
        field(a, R.id.editEmail).setText(email);
        a.findViewById(R.id.update).performClick();
        idle();
        return latestToast();
    }

    private static EditText field(Activity a, int id) {
        return a.findViewById(id);
    }

    private String pref(String key) {
        return Preferences.getStringPreference(context, key);
    }

}
