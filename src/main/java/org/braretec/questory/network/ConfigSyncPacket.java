/*
 * Tells one client the server's advanced-editor settings and whether that player is permitted, and
 * handle passes all three to ClientRuntimeConfig. The three booleans have no labels on the wire:
 * encode, decode and handle must all keep the order enabled, requires-op, permitted.
 */
package org.braretec.questory.network;

import net.minecraft.network.FriendlyByteBuf;

import org.braretec.questory.client.ClientRuntimeConfig;

public class ConfigSyncPacket {
   private final boolean enableAdvancedEditor;
   private final boolean advancedEditorRequiresOp;
   private final boolean playerPermitted;

   public ConfigSyncPacket(boolean enableAdvancedEditor, boolean advancedEditorRequiresOp, boolean playerPermitted) {
      this.enableAdvancedEditor = enableAdvancedEditor;
      this.advancedEditorRequiresOp = advancedEditorRequiresOp;
      this.playerPermitted = playerPermitted;
   }

   public static void encode(ConfigSyncPacket packet, FriendlyByteBuf buf) {
      buf.writeBoolean(packet.enableAdvancedEditor);
      buf.writeBoolean(packet.advancedEditorRequiresOp);
      buf.writeBoolean(packet.playerPermitted);
   }

   public static ConfigSyncPacket decode(FriendlyByteBuf buf) {
      // Reads are positional, so swapping any two of these lines would silently exchange flags
      // rather than fail.
      boolean enabled = buf.readBoolean();
      boolean requiresOp = buf.readBoolean();
      boolean permitted = buf.readBoolean();
      return new ConfigSyncPacket(enabled, requiresOp, permitted);
   }

   public void handle() {
      ClientRuntimeConfig.setAdvancedEditor(this.eEnable(), this.eRequiresOp(), this.isPlayerPermitted());
   }

   public boolean eEnable() {
      return this.enableAdvancedEditor;
   }

   public boolean eRequiresOp() {
      return this.advancedEditorRequiresOp;
   }

   public boolean isPlayerPermitted() {
      return this.playerPermitted;
   }
}
