/*
 * Builds and launches an image-source chooser for a fragment, listing every activity that can
 * capture a photo or pick an image, and later maps the activity result back to an image URI.
 * Camera intents are told to write to a fixed JPEG in the external cache directory.
 * getImageUriFromResult calls createCaptureUri again to get that same path, so both methods depend
 * on it returning the same file.
 */
package com.alnomex.evgenie.account.image;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageSourceChooser
{
    private static final Logger logger = LoggerFactory
            .getLogger( ImageSourceChooser.class );

    public static void startImagePicker( final Fragment fragment )
    {
        // Any failure, including finding no matching activity at all, is logged and no chooser is
        // started.
        try
        {
            // This is null when there is no external cache directory; the camera intents then
            // carry no output extra.
            Uri captureUri = createCaptureUri();
            final List< Intent > cameraIntents = new ArrayList<>();
            final PackageManager packageManager = EvgenieApplication
                    .getAppContext().getPackageManager();

            Intent captureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
            List< ResolveInfo > listCam = packageManager.queryIntentActivities( captureIntent, 0 );
            for ( ResolveInfo res : listCam )
            {
                // Each resolved activity gets its own explicit copy of the intent, so the chooser
                // shows it as a separate entry.
                final Intent intent = new Intent( captureIntent );
                intent.setComponent( new ComponentName( res.activityInfo.packageName, res.activityInfo.name ) );
                intent.setPackage( res.activityInfo.packageName );
                if ( captureUri != null )
                {
                    intent.putExtra( MediaStore.EXTRA_OUTPUT, captureUri );
                }
                cameraIntents.add( intent );
            }
            Intent galleryIntent = new Intent( Intent.ACTION_GET_CONTENT );
            galleryIntent.setType("image/*");
            List< ResolveInfo > listGallery = packageManager.queryIntentActivities( galleryIntent, 0 );
            for ( ResolveInfo res : listGallery )
            {
                final Intent intent = new Intent( galleryIntent );
                intent.setComponent( new ComponentName( res.activityInfo.packageName, res.activityInfo.name ) );
                intent.setPackage( res.activityInfo.packageName );
                cameraIntents.add( intent );
            }
            // The default main target is the last intent added: a gallery entry if any exists,
            // otherwise the last camera entry. If the list is empty, get(-1) throws and the catch
            // logs it.
            Intent mainIntent = cameraIntents.get( cameraIntents.size() - 1 );
            for ( Intent intent : cameraIntents )
            {
                // A DocumentsUI picker, when present, is preferred as the chooser's main target.
                if ( intent.getComponent().getClassName().equals( "com.android.documentsui.DocumentsActivity" ) )
                {
                    mainIntent = intent;
                    break;
                }
            }
            // The main target is removed so that it does not appear a second time among the extra
            // initial intents.
            cameraIntents.remove( mainIntent );
            Intent chooserIntent = Intent.createChooser( mainIntent, EvgenieApplication.getAppContext().getString( R.string.select_source ) );
            chooserIntent.putExtra( Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray( new Parcelable[ cameraIntents.size() ] ) );

            // The caller's onActivityResult must match this request code to handle the result.
            fragment.startActivityForResult( chooserIntent, 9162 );

        }
        catch ( Exception e )
        {
            logger.error( e.getMessage(), e );
        }
    }

    private static Uri createCaptureUri()
    {
        final File imagesFolder = EvgenieApplication
                .getAppContext().getExternalCacheDir();
        if ( imagesFolder != null )
        {
            final File image = new File( imagesFolder.getPath(),
                    "pickImageResult.jpeg" );
            return Uri.fromFile( image );
        }
        return null;
    }

    /**
     * Get URI of the picked image: the capture file for a camera result or
     * missing data, otherwise the data URI of the result.
     *
     * @param data the returned data of the activity result
     */
    public static Uri getImageUriFromResult( final Intent data )
    {
        final boolean hasAction = data != null && data.getAction() != null;
        // For example, a null Intent, or one whose action is ACTION_IMAGE_CAPTURE, counts as a
        // camera result and yields the capture file URI. A gallery result without that action
        // returns its data URI.
        final boolean isCamera =
                data == null || hasAction && data.getAction().equals( MediaStore.ACTION_IMAGE_CAPTURE );
        // The result can be null when there is no external cache directory or when the result
        // carries no data.
        return isCamera ? createCaptureUri() : data.getData();
    }
}
