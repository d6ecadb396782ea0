/*
 * Declares a single callback that draws with a pose stack, given the screen width and height and a
 * float value.
 */
package org.braretec.questory.client.hooks;

import com.mojang.blaze3d.vertex.PoseStack;

public interface HudOverlay { boolean render(PoseStack g, int screenW, int screenH, float pt); }
