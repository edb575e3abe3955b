/*
 * Holds the running MIDlet and its KeyMappingCanvas in static fields set by the constructor, and
 * declares the paint, update and key callbacks a subclass implements. It also lazily loads a table
 * of sixteen integers from a resource.
 */
package com.norlenor;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameApp {
   private static int[] resourceTable = null;

   /**
    * Loads on the first call: skips 4 bytes, then reads 16 big-endian ints; bytes 00 00 01 2C give
    * 300. Any read failure zeroes the whole table and it is never retried. index must be 0 to 15.
    */
   public static int getTableEntry(int index) {
      if(resourceTable == null) {
         DataInputStream database = null;

         try {
            resourceTable = new int[16];
            database = new DataInputStream(ResourceLoader.openResource("/res/wrdat.res"));
            database.skipBytes(4);
            byte[] buffer = new byte[4];

            for(int i = 0; i < resourceTable.length; ++i) {
               for(int j = 0; j < 4; ++j) {
                  buffer[j] = database.readByte();
               }

               resourceTable[i] = ((buffer[0] & 255) << 24) + ((buffer[1] & 255) << 16) + ((buffer[2] & 255) << 8) + (buffer[3] & 255);
            }
         } catch (Exception e) {
            for(int i = 0; i < resourceTable.length; ++i) {
               resourceTable[i] = 0;
            }
         } finally {
            if(database != null) {
               try {
                  database.close();
               } catch (Exception ignored) {
               }
            }

         }
      }

      return resourceTable[index];
   }

   public abstract void onPaint(Graphics g);

   public abstract void onUpdate();

   public abstract void onKeyReleased(int key);

   public abstract void onKeyPressed(int key);

   public abstract void onKeyRepeated(int key);

   public static KeyMappingCanvas canvas;
   public static MIDlet midlet;

   /**
    * MainView's static initializer reads canvas, so a GameApp must be constructed before MainView
    * is first used.
    */
   public GameApp(MIDlet midlet) {
      GameApp.midlet = midlet;
      canvas = new KeyMappingCanvas(this);
      Display.getDisplay(GameApp.midlet).setCurrent(canvas);
   }
}
