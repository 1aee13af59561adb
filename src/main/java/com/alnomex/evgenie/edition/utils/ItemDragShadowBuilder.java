/*
 * Builds a shadow for dragging several items: a resource bitmap scaled to the dragged view's size,
 * with the count and the items string drawn on it in bold black. The shadow takes the view's size,
 * with the touch point three quarters across and halfway down.
 */
package com.alnomex.evgenie.edition.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.alnomex.evgenie.app.R;

final class ItemDragShadowBuilder extends View.DragShadowBuilder {
	   
	   /**
	    * The field is static, so each new builder replaces the image that every instance draws.
	    */
	   private static Drawable shadowDrawable;
	   private Bitmap  shadowBitmap;

	   public ItemDragShadowBuilder(View v, Context context, String count) {
	      
	      super(v);
	      
	      // The bitmap is copied to a mutable ARGB_8888 bitmap because a Canvas can only draw into
	      // a mutable bitmap.
	      shadowBitmap = BitmapFactory.decodeResource(context.getResources() ,   //get bitmap from drawable resource
												      R.drawable.box_shadow).copy(Bitmap.Config.ARGB_8888, true);
	      shadowBitmap = Bitmap.createScaledBitmap (shadowBitmap, v.getWidth(), v.getHeight(), false);
	      
	      Paint  paint = new Paint();
	      paint.setStyle(Paint.Style.FILL);
	      paint.setColor(Color.BLACK);
	      
	      paint.setTextSize(context.getResources().getDimension(R.dimen.normal_textSize));
	      
	      paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
	      Canvas canvas = new Canvas(shadowBitmap);
	      // The text starts 15 pixels from the left with its baseline at mid-height; a count of 4
	      // draws 4 followed by the items string.
	      canvas.drawText(count + " " + context.getResources().getString(R.string.items), 15, shadowBitmap.getHeight()/2 , paint);
	      
	      shadowDrawable = new BitmapDrawable(context.getResources(), shadowBitmap);
	   }

	   @Override
	   public final void onProvideShadowMetrics(Point size, Point touch) {
	      
	      int width, height;

	      // the shadow fully covers the view
	      width = getView().getWidth();
	      height = getView().getHeight();
	      shadowDrawable.setBounds(0, 0, width, height);
	      size.set(width, height);
	      // Integer division comes first: a 400 by 100 view gives a touch point of 300, 50, and a
	      // width of 10 gives 6.
	      touch.set(width/4 *3, height/2);
	   }
	   @Override
	   public final void onDrawShadow(Canvas canvas) {
		   	shadowDrawable.draw(canvas);
	   }
	   
	   @Override
	   protected final void finalize() throws Throwable {
		   super.finalize();
	   }
	}
