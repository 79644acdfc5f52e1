package com.brisato.lib.controller;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads key remapping tables from asset XML. Each table has 256 slots indexed by controller key,
 * and -1 marks an unmapped slot.
 */
final class KeymapLoader {
   static int[] attachKeymap = new int[256];

   /**
    * Returns the game keymap from keymap.xml and also resets and refills the static attachKeymap.
    * A null context, missing assets or a missing file give an all -1 table.
    */
   public static int[] loadGameKeymap(Context ctx) {
      int[] keymap;
      Arrays.fill(keymap = new int[256], -1);
      if(attachKeymap == null) {
         attachKeymap = new int[256];
      }

      Arrays.fill(attachKeymap, -1);
      AssetManager assetManager;
      if(ctx == null) {
         return keymap;
      } else if((assetManager = ctx.getAssets()) != null) {
         try (InputStream is = assetManager.open("keymap.xml")) {
            NodeList keymapList = (DocumentBuilderFactory.newInstance()).newDocumentBuilder().parse(is).getDocumentElement().getElementsByTagName("keymap");

            for(int i = 0; i < keymapList.getLength(); ++i) {
               Node node_i;
               if((node_i = keymapList.item(i)).getNodeType() == 1) {
                  String pkgname;
                  // A package name mismatch is only logged; the mappings are still loaded.
                  if((pkgname = ((Element)node_i).getAttribute("game_packagename")) == null || !TextUtils.equals(pkgname, ctx.getPackageName())) {
                     Log.e("brisato", "keymap package name is not consistent");
                  }

                  NodeList keymaps = ((Element)node_i).getChildNodes();

                  for(int j = 0; j < keymaps.getLength(); ++j) {
                     if(keymaps.item(j).getNodeType() == 1) {
                        int ckey;
                        int akey;
                        if("key".equals(keymaps.item(j).getNodeName())) {
                           // Example: <key controllerkey="96">23</key> sets keymap[96] = 23. A
                           // pair with either side outside 0..255 is ignored.
                           ckey = Integer.parseInt(((Element)keymaps.item(j)).getAttribute("controllerkey"));
                           akey = Integer.parseInt(((Element)keymaps.item(j)).getFirstChild().getNodeValue());
                           if(ckey >= 0 && ckey < 256 && akey >= 0 && akey < 256) {
                              keymap[ckey] = akey;
                              GlobalLog.v("add game keymap: " + ckey + "->" + akey);
                           }
                        } else if("attach".equals(keymaps.item(j).getNodeName())) {
                           ckey = Integer.parseInt(((Element)keymaps.item(j)).getAttribute("controllerkey"));
                           akey = Integer.parseInt(((Element)keymaps.item(j)).getFirstChild().getNodeValue());
                           if(ckey >= 0 && ckey < 256 && akey >= 0 && akey < 256) {
                              attachKeymap[ckey] = akey;
                              GlobalLog.v("add game attach keymap: " + ckey + "->" + akey);
                           }
                        }
                     }
                  }

                  // Only the first keymap element is read; later ones are ignored.
                  return keymap;
               }
            }
         } catch (IOException e) {
            ;
         } catch (Exception e) {
            ;
         }

         return keymap;
      } else {
         return keymap;
      }
   }

   /**
    * Uses the same format as keymap.xml but reads controller.xml, searches the whole document,
    * takes only key children and has no attach table.
    */
   public static int[] loadControllerKeymap(Context ctx) {
      int[] keymap;
      Arrays.fill(keymap = new int[256], -1);
      AssetManager assetManager;
      if(ctx == null) {
         return keymap;
      } else if((assetManager = ctx.getAssets()) != null) {
         try (InputStream is = assetManager.open("controller.xml")) {
            NodeList keymapList = (DocumentBuilderFactory.newInstance()).newDocumentBuilder().parse(is).getElementsByTagName("keymap");

            for(int i = 0; i < keymapList.getLength(); ++i) {
               if(keymapList.item(i).getNodeType() == 1) {
                  NodeList keymaps = ((Element)keymapList.item(i)).getChildNodes();

                  for(int j = 0; j < keymaps.getLength(); ++j) {
                     if(keymaps.item(j).getNodeType() == 1 && "key".equals(keymaps.item(j).getNodeName())) {
                        int ckey = Integer.parseInt(((Element)keymaps.item(j)).getAttribute("controllerkey"));
                        int akey = Integer.parseInt(((Element)keymaps.item(j)).getFirstChild().getNodeValue());
                        if(ckey >= 0 && ckey < 256 && akey >= 0 && akey < 256) {
                           keymap[ckey] = akey;
                        }
                     }
                  }

                  return keymap;
               }
            }
         } catch (IOException e) {
            ;
         } catch (Exception e) {
            ;
         }

         return keymap;
      } else {
         return keymap;
      }
   }
}
