// Stand-in for the Bukkit API, written for WitherAC's calls and the stand-in server (see README).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface Player extends Entity, CommandSender {

    UUID getUniqueId();

    /** A copy of where its eyes are: its location raised by its eye height. */
    Location getEyeLocation();

    GameMode getGameMode();

    boolean hasPotionEffect(PotionEffectType type);

    PotionEffect getPotionEffect(PotionEffectType type);

    boolean isFlying();

    boolean getAllowFlight();

    boolean isInsideVehicle();

    boolean isGliding();

    boolean isSwimming();

    boolean isOnGround();

    boolean isSprinting();

    void kickPlayer(String message);

    void damage(double amount);
}
