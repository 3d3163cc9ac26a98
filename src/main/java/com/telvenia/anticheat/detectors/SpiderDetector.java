/*
 * Flags players who keep rising through the air next to a solid block, as wall climbing would.
 * Each move event first checks exemptions, then isClimbingWall. A climbing move increments a
 * per-player counter in climbTicks, while any other move, or any exempt player, removes the entry,
 * so the counter only measures an unbroken run. Once the run passes six moves, each further
 * climbing move adds one "Spider" violation.
 */
package com.telvenia.anticheat.detectors;

import com.telvenia.anticheat.WitherAC;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;

/**
 * Counts consecutive moves that rise through the air beside a wall. Any other move clears the
 * count.
 */
public class SpiderDetector implements Listener {

    private final WitherAC plugin;
    /**
     * Length of each player's current unbroken run of climbing moves; a missing entry means zero.
     */
    private final Map<UUID, Integer> climbTicks = new HashMap<>();

    public SpiderDetector(WitherAC plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();

        if (shouldIgnorePlayer(player)) {
            climbTicks.remove(player.getUniqueId());
            return;
        }

        if (isClimbingWall(player, event)) {
            UUID playerId = player.getUniqueId();
            // For example, the 7th climbing move in a row gives ticks 7, the first value over 6,
            // so it adds the first violation, and the 8th adds a second.
            int ticks = climbTicks.getOrDefault(playerId, 0) + 1;
            climbTicks.put(playerId, ticks);

            // A normal jump rises for 6 moves; every rising move beyond that is reported
            if (ticks > 6) {
                plugin.getViolationManager().addViolation(player, 1, "Spider");
            }
        } else {
            climbTicks.remove(player.getUniqueId());
        }
    }

    private boolean isClimbingWall(Player player, PlayerMoveEvent event) {
        // Standing on ground, staying level or sinking never counts, so hovering beside a wall
        // resets the run.
        if (player.isOnGround() || event.getTo().getY() <= event.getFrom().getY()) {
            return false;
        }

        // Takes the block at the player's current location, not at event.getTo(), as the feet
        // block.
        Block feetBlock = player.getLocation().getBlock();
        String blockName = feetBlock.getType().name();
        // Matched by substring of the material name, so every material whose name contains either
        // word is treated as legitimately climbable.
        if (blockName.contains("LADDER") || blockName.contains("VINE")) {
            return false;
        }
        // Liquid at feet or head height means swimming upward, which is not wall climbing.
        if (feetBlock.isLiquid() || feetBlock.getRelative(0, 1, 0).isLiquid()) {
            return false;
        }

        // A solid block north, south, east or west, at feet or head height
        for (int y = 0; y <= 1; y++) {
            // Only the four side neighbours are tested; a block diagonal to the player does not
            // make a move count as climbing.
            if (feetBlock.getRelative(1, y, 0).getType().isSolid() ||
                    feetBlock.getRelative(-1, y, 0).getType().isSolid() ||
                    feetBlock.getRelative(0, y, 1).getType().isSolid() ||
                    feetBlock.getRelative(0, y, -1).getType().isSolid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same exemptions as FlyDetector.
     */
    private boolean shouldIgnorePlayer(Player player) {
        // Game modes are compared by their enum name; any single condition exempts the player, and
        // the caller then also drops the run.
        return player.isOp() ||
               player.hasPermission("witherac.bypass") ||
               player.getGameMode().toString().equals("CREATIVE") ||
               player.getGameMode().toString().equals("SPECTATOR") ||
               player.hasPotionEffect(PotionEffectType.LEVITATION) ||
               player.isFlying() ||
               player.isInsideVehicle() ||
               player.isGliding() ||
               player.hasPotionEffect(PotionEffectType.SLOW_FALLING) ||
               player.hasPotionEffect(PotionEffectType.JUMP_BOOST);
    }
}
