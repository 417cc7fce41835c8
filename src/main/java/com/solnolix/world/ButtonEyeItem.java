package com.solnolix.world;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** Her button eye, left on the sewing table by the RELEASE ending. A keepsake; it does nothing. */
public class ButtonEyeItem extends Item {

    public ButtonEyeItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        // The same single line for every stack and flag. Without a translation for this key, the
        // raw key is shown.
        tooltip.accept(Component.translatable("item.solnolix.her_button_eye.tip")
            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
