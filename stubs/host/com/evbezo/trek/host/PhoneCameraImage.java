package com.evbezo.trek.host;

import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Part of the stand-in phone: an image of an ImageReader (registered in robolectric.properties).
 * Robolectric's image has no planes (its nativeCreatePlanes is native); this one has a single
 * plane holding the next picture the camera (PhoneCamera) posted to the image's reader.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class PhoneCameraImage extends ShadowImageReader.ShadowSurfaceImage {
    private static final Map<ImageReader, Queue<byte[]>> PICTURES = new ConcurrentHashMap<>();

    @RealObject
    private Image image;

    static void post(ImageReader reader, byte[] picture) {
        PICTURES.computeIfAbsent(reader, key -> new ConcurrentLinkedQueue<>()).add(picture);
    }

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) {
        ImageReader reader = ReflectionHelpers.getField(image, "this$0");
        byte[] picture = PICTURES.get(reader).poll();
        ClassLoader loader = image.getClass().getClassLoader();
        Class<?> plane = ReflectionHelpers.loadClass(loader, "android.media.ImageReader$SurfaceImage$SurfacePlane");
        Object planes = Array.newInstance(plane, 1);
        Array.set(planes, 0, ReflectionHelpers.callConstructor(plane,
                ClassParameter.from(ReflectionHelpers.loadClass(loader, "android.media.ImageReader$SurfaceImage"), image),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(picture))));
        return planes;
    }
}
