/*
 * Lets the user edit their name and email, choose a new profile picture from the camera or the
 * gallery, and upload both to the backend; it also shares a referral code and opens the reward
 * screen. A picture path comes from createImageFile or from the gallery result, goes through
 * CompressImageTask, and the compressed file ends up in the static imageFile, which updateProfile
 * attaches as the login_image part. imagePath is saved across recreation so that a camera result
 * delivered to a new instance can still find its file. The picture choice is offered only after
 * both the storage and the camera permission are granted.
 */
package com.mimemex;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.mimemex.model.CommonResponse;
import com.mimemex.network.ApiClient;
import com.mimemex.network.ApiService;
import com.mimemex.utility.Common;
import com.mimemex.utility.ImageCompressor;
import com.mimemex.utility.LoadingDialog;
import com.mimemex.utility.Preferences;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity {

    CircleImageView profile_image;
    EditText editName, editMobile, editEmail;
    TextView update;

    CardView card_refer,card_reward;

    /**
     * The two request codes tell camera and gallery results apart in onActivityResult.
     */
    private static final int REQUEST_TAKE_PHOTO = 101;
    String imagePath = "";
    private static final int SELECT_PICTURE = 102;
    /**
     * Static so the compressed file outlives a single activity instance: CompressImageTask, a
     * static nested class, writes it directly, and updateProfile reads it. onCreate clears it only
     * when there is no saved state.
     */
    static File imageFile;
    AppCompatImageView back;
    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // On recreation the pending camera path is restored and imageFile is kept, so a picture
        // already compressed is still uploaded; a fresh start drops any picture left from an
        // earlier visit.
        if (savedInstanceState != null) imagePath = savedInstanceState.getString("imagePath", "");
        else imageFile = null;

        profile_image = findViewById(R.id.profile_image);
        editName = findViewById(R.id.editName);
        editMobile = findViewById(R.id.editMobile);
        editEmail = findViewById(R.id.editEmail);
        update = findViewById(R.id.update);
        back = findViewById(R.id.back);
        card_refer=findViewById(R.id.card_refer);
        card_reward=findViewById(R.id.card_reward);

        loadingDialog=new LoadingDialog(this);
        back.setOnClickListener(view -> {
            onBackPressed();
        });
        card_refer.setOnClickListener(view -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Hot Quiz");
            String shareMessage= "Let me recommend you this application\n";
            // The share text is built at tap time, so the referral code always reflects the
            // current preference value.
            shareMessage=shareMessage+"Referral Code :"+Preferences.getStringPreference(getApplicationContext(),"REFERRAL")+"\n\n";
            shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=com.mimemex";
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(Intent.createChooser(sendIntent, "Share via"));
        });
        card_reward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(),RewardActivity.class));
            }
        });
        // Each field is filled only when its preference is non-null; otherwise the field keeps the
        // layout's own text.
        if (Preferences.getStringPreference(getApplicationContext(), "NAME") != null) {
            editName.setText(Preferences.getStringPreference(getApplicationContext(), "NAME"));
        }

        if (Preferences.getStringPreference(getApplicationContext(), "MOBILE") != null) {
            editMobile.setText(Preferences.getStringPreference(getApplicationContext(), "MOBILE"));
        }

        if (Preferences.getStringPreference(getApplicationContext(), "EMAIL") != null) {
            editEmail.setText(Preferences.getStringPreference(getApplicationContext(), "EMAIL"));
        }

        // A stored URL is loaded only when it is neither N/A nor empty. Both the memory cache and
        // the network cache are bypassed, so a newly uploaded picture at the same URL is fetched
        // fresh, with a placeholder shown while loading and a fallback image on error.
        if(!Preferences.getStringPreference(getApplicationContext(),"PROFILE").equals("N/A") && !Preferences.getStringPreference(getApplicationContext(),"PROFILE").equals(""))
        {
            Picasso.get().load(Preferences.getStringPreference(getApplicationContext(),"PROFILE")).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).error(R.drawable.user).placeholder(R.drawable.profile).into(profile_image);


        }


        profile_image.setOnClickListener(view -> {
            // Storage permission is checked first, then camera; if either is missing, both are
            // requested together under code 200 and addImage is left to
            // onRequestPermissionsResult. Below API 23 nothing is requested here, because
            // permissions are granted at install time.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                    }, 200);
                }
            } else {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA
                        }, 200);
                    }
                } else {
                    addImage();
                }
            }
        });

        update.setOnClickListener(view -> {
            updateProfile();

        });
    }

    /**
     * Item index 0 is Camera; any other index opens the gallery.
     */
    private void addImage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Expense Image");
        CharSequence[] options = new CharSequence[]{"Camera", "Gallery"};
        builder.setItems(options, (dialogInterface, i) -> {
            if (i == 0) openCamera();
            else
                openGallery();
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void openCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // On API 23 and above the output file is shared through the app's FileProvider authority
        // with a read grant; below that a plain file URI is passed. In both branches
        // createImageFile has already recorded the target path in imagePath before the camera
        // starts, and onActivityResult relies on that.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Ensure that there's a camera activity to handle the intent
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                // Any exception while creating the file or its URI is only logged, so the camera
                // simply does not open.
                try {
                    photoFile = createImageFile();
                    try {
                        Uri photoURI = FileProvider.getUriForFile(this,
                                "com.mimemex.provider",
                                photoFile);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                photoURI);
                        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                try {
                    File photoFile = createImageFile();
                    // createImageFile never returns null, so this check always passes.
                    if (photoFile != null) {
                        Uri photoURI = Uri.fromFile(photoFile);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                photoURI);
                        startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void openGallery() {
        // Newer versions use a GET_CONTENT chooser, which can return content URIs from any
        // provider; older ones pick directly from the MediaStore images collection.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Intent pickPhoto = new Intent();
            pickPhoto.setType("image/*");
            pickPhoto.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(pickPhoto, "Select Picture"), SELECT_PICTURE);
        } else {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(Intent.createChooser(pickPhoto, "Select Picture"), SELECT_PICTURE);
        }
    }

    /**
     * Builds a timestamped path in a temp folder under the app's external files directory and
     * records it in imagePath; the file itself is not created here, since the camera writes it.
     * Names have the form JPEG_ followed by yyyyMMdd_HHmmss, then _.jpg, so two calls within the
     * same second produce the same name.
     */
    private File createImageFile() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File dir = getExternalFilesDir(null);
        File newDir = new File(dir, "temp");
        if (!newDir.exists()) {
            newDir.mkdirs();
        }
        File file = new File(dir, "temp/" + "JPEG_" + timeStamp + "_" + ".jpg");
        imagePath=file.getAbsolutePath();
        return file;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the path matters because the activity may be destroyed while the camera app is in
        // front, and the recreated instance needs the path to find the photo.
        outState.putString("imagePath", imagePath);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first and the last grant results are checked; for the two-permission request
        // made here, these are storage and camera.
        if (requestCode == 200 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
                addImage();
            } else
                Toast.makeText(getApplicationContext(), "Permission denied", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The compressor runs on the path recorded by createImageFile, not on data, because the
        // camera writes to the EXTRA_OUTPUT location.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            try {
                new CompressImageTask(this, profile_image).execute(imagePath);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();

            }
        } else if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // For content URIs the file path is looked up in the MediaStore DATA column; when the
            // query yields no row, or when the URI is not a content URI, the URI's own path is
            // used instead.
            String[] proj = {MediaStore.Images.Media.DATA};
            String result = null;
            Uri uri = data.getData();
            if (uri.toString().startsWith("content")) {
                Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    cursor.moveToFirst();
                    int column_index = cursor.getColumnIndex(proj[0]);
                    result = cursor.getString(column_index);
                    cursor.close();
                } else {
                    if (cursor != null) cursor.close();
                    result = uri.getPath();
                }
            } else {
                result = uri.getPath();
            }
            // When no path could be resolved, the image is decoded from the content stream and
            // written to a new file by saveBitmap, so the compressor still receives a file path. A
            // stream that cannot be opened or decoded ends the flow, and the picture stays as it
            // was.
            if (result == null) {
                InputStream input = null;
                try {
                    input = getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (input != null) {
                    Bitmap selectedImage = BitmapFactory.decodeStream(input);
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (selectedImage != null) {
                        // This local variable shadows the field, so the camera path stored in the
                        // field stays unchanged.
                        String imagePath = saveBitmap(selectedImage);
                        if (imagePath != null)
                            new CompressImageTask(this, profile_image).execute(imagePath);
                    }
                }
            } else {
                new CompressImageTask(this, profile_image).execute(result);
            }
        }
    }

    /**
     * Writes the bitmap at full JPEG quality into a MimeMex/Images/Originals folder under the
     * shared Pictures directory, names it by the current millisecond, and returns its absolute
     * path. If the folder cannot be made, opening the stream fails with an IOException and null is
     * returned.
     */
    private String saveBitmap(Bitmap image) {
        //Get the Path to External Storage Drive
        File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MimeMex/Images/Originals");
        try {
            if (!root.exists()) root.mkdirs();
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }

        String savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/MimeMex/Images/Originals";
        File file = new File(savePath, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream output = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 100, output);

            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Compresses the image off the main thread, then shows the result on it. The view and the
     * activity are held through weak references, so a running task does not keep a destroyed
     * screen alive.
     */
    private static class CompressImageTask extends AsyncTask<String, Void, String> {
        WeakReference<CircleImageView> profileImageViewWeakReference;
        WeakReference<Activity> activityWeakReference;

        CompressImageTask(Activity activity, CircleImageView profileImageView) {
            activityWeakReference = new WeakReference<>(activity);
            profileImageViewWeakReference = new WeakReference<>(profileImageView);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // An empty or null argument yields a null path and the compressor is never called.
            if (strings.length == 0 || strings[0] == null) {
                return null;
            }
            return ImageCompressor.compress(strings[0]);
        }

        @Override
        protected void onPostExecute(String path) {
            // imageFile is set before the view is checked, so the upload uses the compressed file
            // even if the view is gone.
            imageFile = new File(path);
            Bitmap bitmap;
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The bitmap is decoded only for the on-screen preview; the upload sends the file
            // itself.
            bitmap = BitmapFactory.decodeFile(path, bmOptions);
            CircleImageView profileImageView = profileImageViewWeakReference.get();
            if (bitmap != null && profileImageView != null)
                profileImageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks connectivity and that name and email are non-empty, then sends a multipart request
     * with user_id, name and email as text parts, plus the compressed picture when one has been
     * chosen.
     */
    private void updateProfile()
    {
        if(Common.isInternetConnected(getApplicationContext())) {
            if (editName.getText() != null && (editEmail.getText() != null)) {
                if (editName.getText().toString().isEmpty())
                    Toast.makeText(getApplicationContext(), "Enter name", Toast.LENGTH_LONG).show();
                else if (editEmail.getText().toString().isEmpty())
                    Toast.makeText(getApplicationContext(), "Enter email", Toast.LENGTH_LONG).show();
                else {

                    loadingDialog.show(getString(R.string.please_wait));
                    HashMap<String, RequestBody> params = new HashMap<String, RequestBody>();
                    params.put("user_id", RequestBody.create(MediaType.parse("text/plain"), Preferences.getStringPreference(getApplicationContext(),"ID")));
                    params.put("name", RequestBody.create(MediaType.parse("text/plain"), editName.getText().toString()));
                    params.put("email", RequestBody.create(MediaType.parse("text/plain"), editEmail.getText().toString()));
                    // part stays null when no picture was chosen in this instance or kept from a
                    // recreated one, so only the text fields describe the update.
                    MultipartBody.Part part = null;
                    if (imageFile != null) {
                        RequestBody reqFile = RequestBody.create(MediaType.parse("image/*"), imageFile);
                        part = MultipartBody.Part.createFormData("login_image", imageFile.getName(), reqFile);
                    }
                    ApiService apiService = ApiClient.getClient().create(ApiService.class);
                    apiService.updateProfile(params, part).enqueue(new Callback<CommonResponse>() {
                        @Override
                        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                            loadingDialog.hide();
                            CommonResponse commonResponse = response.body();
                            // On success the local preferences are updated from the edit fields,
                            // and PROFILE is updated only when the server returns a non-empty
                            // image URL, so an update without a new picture keeps the old one. A
                            // non-2xx response or a null body only hides the dialog, with no
                            // message shown.
                            if (response.isSuccessful()) {
                                if (commonResponse != null) {

                                    Toast.makeText(getApplicationContext(), commonResponse.getMessage(), Toast.LENGTH_LONG).show();
                                    Preferences.setStringPreference(getApplicationContext(),"NAME",editName.getText().toString());
                                    Preferences.setStringPreference(getApplicationContext(),"EMAIL",editEmail.getText().toString());
                                    if(commonResponse.getLogin_image()!=null && !commonResponse.getLogin_image().isEmpty())
                                    {
                                        Preferences.setStringPreference(getApplicationContext(),"PROFILE",commonResponse.getLogin_image());
                                    }
                                    // HomeActivity is started without finishing this activity, so
                                    // this screen stays on the back stack.
                                    startActivity(new Intent(getApplicationContext(),HomeActivity.class));

                                }

                            }
                        }

                        @Override
                        public void onFailure(Call<CommonResponse> call, Throwable t) {
                            loadingDialog.hide();
                            Toast.makeText(getApplicationContext(), "The server encountered an error, Please Try Again Later", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
        else
            Toast.makeText(getApplicationContext(),"Please check your internet connection",Toast.LENGTH_LONG).show();
    }
}
