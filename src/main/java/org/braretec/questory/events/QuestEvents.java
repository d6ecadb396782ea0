/*
 * Turns player activity on the server into quest requirement progress kept per player in
 * QuestManager: items obtained or crafted, kills, advancements, statistics, stage changes,
 * inventory contents, joins and disconnects. Most handlers load the player's QuestProgress, walk
 * the quests that are not completed, write values with setRequirementProgress, and send one
 * ProgressSyncPacket at the end only if a value changed. onEnvironmentTick is the heaviest path.
 * It works out which observation kinds are still needed and ray-casts only for those, reusing
 * results from a per-player LookCache. It then re-evaluates position, world-state, claim and
 * equipment requirements, posts QuestEventBus events, and may report or auto-complete quests that
 * can now finish. LOOK_CACHE is the only state the class keeps itself; entries are keyed by player
 * UUID and removed when the player disconnects.
 */
package org.braretec.questory.events;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.braretec.questory.Questory;
import org.braretec.questory.api.events.QuestEventBus;
import org.braretec.questory.api.events.QuestPreStartEvent;
import org.braretec.questory.api.events.QuestProgressEvent;
import org.braretec.questory.api.events.QuestRequirementPreProgressEvent;
import org.braretec.questory.api.events.QuestStartedEvent;
import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.integration.OPACIntegration;
import org.braretec.questory.manager.QuestManager;
import org.braretec.questory.manager.TriggerListenerManager;
import org.braretec.questory.network.NetworkManager;
import org.braretec.questory.network.ProgressSyncPacket;
import org.braretec.questory.quest.BiomeRequirement;
import org.braretec.questory.quest.ClaimCountRequirement;
import org.braretec.questory.quest.ClaimRequirement;
import org.braretec.questory.quest.DimensionRequirement;
import org.braretec.questory.quest.EquipItemRequirement;
import org.braretec.questory.quest.GenericTriggerRequirement;
import org.braretec.questory.quest.ItemRequirement;
import org.braretec.questory.quest.ItemTagRequirement;
import org.braretec.questory.quest.LocationRequirement;
import org.braretec.questory.quest.ObservationRequirement;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.QuestProgress;
import org.braretec.questory.quest.RegionRequirement;
import org.braretec.questory.quest.Requirement;
import org.braretec.questory.quest.StageRequirement;
import org.braretec.questory.quest.StructureRequirement;
import org.braretec.questory.quest.TimeRequirement;
import org.braretec.questory.quest.WeatherRequirement;

/**
 * Holds only static handlers and helpers plus the shared LOOK_CACHE; nothing in the shown code
 * creates an instance.
 */
public class QuestEvents {

    /**
     * プレイヤーがアイテムを取得した時の処理
     */
    public static void onItemObtained(ServerPlayer player, ItemStack stack) {
        // An empty stack is logged and dropped before the registry lookup, so no tracker ever
        // receives a zero or empty pickup.
        if (stack.m_41619_()) {
            Questory.LOGGER.debug("[Questory Debug] onItemObtained called with empty stack");
            return;
        }

        // The stack's item is resolved to its registry id; its string form, such as
        // "minecraft:apple", is what both trackers below match against.
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        Questory.LOGGER.debug("[Questory Debug] onItemObtained: Player={}, Item={}, Count={}",
                player.m_7755_().getString(), itemId, stack.m_41613_());

        // The same id and count go to both the plain item tracker and the tag tracker, so one
        // pickup can advance an item requirement and a tag requirement in the same call.
        QuestManager.getInstance().trackItemProgress(player.m_20148_(), itemId.toString(), stack.m_41613_(), player);
        QuestManager.getInstance().trackItemTagProgress(player.m_20148_(), itemId.toString(), stack.m_41613_(), player);
    }

    /**
     * プレイヤーがアイテムを作成した時の処理
     */
    public static void onItemCrafted(ServerPlayer player, ItemStack stack) {
        // Delegates with the stack's own count, so crafting a stack of 4 counts as 4 crafted and 4
        // obtained.
        if (stack.m_41619_())
            return;
        onItemsCrafted(player, stack, stack.m_41613_());
    }

    /**
     * プレイヤーがアイテムを総数で作成した時の処理
     */
    public static void onItemsCrafted(ServerPlayer player, ItemStack stack, int totalCount) {
        if (stack.m_41619_())
            return;
        // The total is clamped to at least 1, so a caller passing 0 or a negative total still
        // records one craft; for example, totalCount -3 becomes amount 1.
        int amount = Math.max(1, totalCount);
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());

        // Unlike onItemObtained, this debug line is also gated by the config debugMode flag, not
        // only by the logger level.
        if (QuestoryConfig.getInstance().debugMode) {
            Questory.LOGGER.debug("[Questory Debug] onItemsCrafted: Player={}, Item={}, Count={}",
                    player.m_7755_().getString(), itemId, amount);
        }

        // Crafting progress is recorded first; obtained progress follows through onItemObtained
        // with the same amount.
        QuestManager.getInstance().trackCraftingProgress(player.m_20148_(), itemId.toString(), amount, player);

        // アイテム取得進行度も更新
        ItemStack copy = stack.m_41777_();
        // The count is overwritten on `copy` rather than on `stack`, so the caller's stack keeps
        // its count while the obtained trackers see the crafted total; for example, a result stack
        // of 4 with totalCount 12 reports 12 obtained.
        copy.m_41764_(amount);
        onItemObtained(player, copy);
    }

    /**
     * プレイヤーがMOBを倒した時の処理
     */
    public static void onEntityKilled(ServerPlayer player, LivingEntity entity) {
        // The killed entity's type is resolved to its registry id, and every kill adds exactly 1,
        // whatever the type.
        ResourceLocation entityId = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        QuestManager.getInstance().trackEntityKillProgress(player.m_20148_(), entityId.toString(), 1, player);
    }

    /**
     * プレイヤーがADVANCEMENTを達成した時の処理
     */
    public static void onAdvancementEarned(ServerPlayer player, ResourceLocation advancementId) {
        // Only the advancement id is passed on; this handler supplies no count, and any matching
        // is left to the manager.
        QuestManager.getInstance().trackAdvancementProgress(player.m_20148_(), advancementId.toString(), player);
    }

    /**
     * プレイヤーが切断した時の処理
     */
    public static void onPlayerDisconnect(ServerPlayer player) {
        // Both managers drop their per-player state by UUID before the cache and claim integration
        // are touched.
        QuestManager.getInstance().onPlayerDisconnect(player.m_20148_());
        TriggerListenerManager.getInstance().onPlayerDisconnect(player.m_20148_());
        try {
            // Removing the cache entry means a returning player starts with an empty LookCache and
            // forces a fresh ray cast; a failure here is swallowed so the claim logout below still
            // runs.
            LOOK_CACHE.remove(player.m_20148_());
        } catch (Throwable ignored) {
        }
        try {
            // Claim-integration errors are swallowed so a disconnect never throws out of this
            // handler.
            OPACIntegration.onPlayerLogout(player);
        } catch (Throwable ignored) {
        }
    }

    /**
     * プレイヤーが参加した時の処理
     */
    public static void onPlayerJoin(ServerPlayer player) {
        // プレイヤーがサーバーに参加したときの進捗処理
        QuestManager.getInstance().onPlayerJoin(player);
        
        // トリガー事項の初期リスナーを設定
        QuestManager manager = QuestManager.getInstance();
        // Progress is read after QuestManager.onPlayerJoin has run, so the visibility and
        // completion checks below see whatever state the join step set up.
        QuestProgress progress = manager.getProgress(player.m_20148_());

        for (Quest quest : manager.getAllQuests()) {
            // Only quests that are unfinished and visible to this player get listeners; completed
            // or hidden quests start none here.
            if (!progress.isQuestCompleted(quest.getId()) && quest.isVisible(progress)) {
                for (Requirement req : quest.getRequirements()) {
                    // Of all requirement kinds, only GenericTriggerRequirement needs a listener;
                    // each one is started with the owning quest id so later triggers can be tied
                    // back to that quest.
                    if (req instanceof GenericTriggerRequirement) {
                        ((GenericTriggerRequirement) req).startListening(player, quest.getId());
                    }
                }
            }
        }
        try {
            // Claim-integration login runs last and its errors are ignored, so quest setup above
            // is never undone by it.
            OPACIntegration.onPlayerLogin(player);
        } catch (Throwable ignored) {
        }
    }

    /**
     * インベントリが変更された時の処理（持っているアイテムをチェック）
     */
    public static void onInventoryChanged(ServerPlayer player) {
        QuestManager manager = QuestManager.getInstance();
        QuestProgress progress = manager.getProgress(player.m_20148_());

        // Collects whether any requirement changed, so at most one sync packet is sent for the
        // whole scan.
        boolean changed = false;

        for (Quest quest : manager.getAllQuests()) {
            // Completed quests are skipped entirely, so their stored item progress is never
            // rewritten by later inventory changes.
            if (progress.isQuestCompleted(quest.getId())) {
                continue;
            }

            for (Requirement req : quest.getRequirements()) {
                if (req instanceof ItemRequirement itemReq) {
                    int invCount = countItemInInventory(player, itemReq.getItem());
                    // Progress never exceeds the required count; for example, holding 64 of an
                    // item against a requirement of 16 stores 16.
                    int cap = Math.min(invCount, itemReq.getCount());
                    // Without consumption, progress mirrors the inventory in both directions; for
                    // example, stored 10 with only 3 now held becomes 3.
                    if (!itemReq.shouldConsume()) {
                        // 保持不要: インベントリ内現在値で上書き（増減とも反映）
                        int before = progress.getRequirementProgress(quest.getId(), req);
                        if (before != cap) {
                            progress.setRequirementProgress(quest.getId(), req, cap);
                            changed = true;
                        }
                    } else {
                        // 消費あり: 増加のみ反映
                        int existing = progress.getRequirementProgress(quest.getId(), req);
                        // With consumption, progress only rises; stored 10 with 3 now held stays
                        // 10, so dropping or spending items does not undo progress already
                        // counted.
                        if (cap > existing) {
                            progress.setRequirementProgress(quest.getId(), req, cap);
                            changed = true;
                        }
                    }
                } else if (req instanceof ItemTagRequirement tagReq) {
                    // Tag requirements follow the same two rules, with the count summed over every
                    // item in the tag.
                    int invCount = countItemTagInInventory(player, tagReq.getTag());
                    int cap = Math.min(invCount, tagReq.getCount());
                    if (!tagReq.shouldConsume()) {
                        int before = progress.getRequirementProgress(quest.getId(), req);
                        if (before != cap) {
                            progress.setRequirementProgress(quest.getId(), req, cap);
                            changed = true;
                        }
                    } else {
                        int existing = progress.getRequirementProgress(quest.getId(), req);
                        if (cap > existing) {
                            progress.setRequirementProgress(quest.getId(), req, cap);
                            changed = true;
                        }
                    }
                }
            }
        }

        if (changed) {
            // The whole progress object is sent to the client only when at least one requirement
            // value moved.
            NetworkManager.sendToClient(player, new ProgressSyncPacket(progress));
        }
    }

    /**
     * インベントリ内の特定アイテムの総数をカウント
     */
    private static int countItemInInventory(ServerPlayer player, String itemIdString) {
        ResourceLocation itemId = new ResourceLocation(itemIdString);
        // The string from the requirement is turned into a ResourceLocation and looked up in the
        // item registry; an item that does not resolve counts as 0.
        Item item = BuiltInRegistries.f_257033_.m_7745_(itemId);

        if (item == null) {
            return 0;
        }

        int total = 0;
        // Counts only the stacks in the inventory's f_35974_ list; slots outside that list are not
        // scanned.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_() && stack.m_41720_() == item) {
                // Counts from several stacks of the same item are summed; for example, stacks of
                // 64 and 10 give 74.
                total += stack.m_41613_();
            }
        }

        return total;
    }

    /**
     * インベントリ内の特定タグのアイテムの総数をカウント
     */
    private static int countItemTagInInventory(ServerPlayer player, String tagId) {
        // An invalid tag id counts nothing, so the other requirements are still scanned.
        ResourceLocation id = ResourceLocation.m_135820_(tagId);
        if (id == null) return 0;
        // The parsed id is wrapped as an item tag key, and each stack is tested for membership
        // with m_204117_.
        TagKey<Item> key = TagKey.m_203882_(Registries.f_256913_, id);
        int total = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_() && stack.m_204117_(key)) {
                // Different items in the same tag add to one total; for example, 5 of one member
                // and 3 of another give 8.
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * STATISTICの更新時の処理
     */
    public static void onStatisticChanged(ServerPlayer player, String statistic, int value) {
        // The statistic name and value are forwarded unchanged; how the value becomes progress is
        // decided by QuestManager.
        QuestManager.getInstance().trackStatisticProgress(player.m_20148_(), statistic, value, player);
    }

    /**
     * 環境系要件（バイオーム・ディメンジョン・位置・時間・天候・構造物・視線など）の定期評価
     */
    public static void onEnvironmentTick(ServerPlayer player) {
        QuestManager manager = QuestManager.getInstance();
        QuestProgress progress = manager.getProgress(player.m_20148_());

        boolean changed = false;
        // The level and block position are read once and shared by every requirement checked in
        // this call.
        ServerLevel level = player.m_284548_();
        BlockPos pos = player.m_20183_();

        // キャッシュ参照を事前取得
        Registry<Biome> biomeRegistry = level.m_9598_().m_175515_(Registries.f_256952_);
        // Biome id, dimension id, time of day and weather are computed once here and reused for
        // every quest instead of per requirement.
        ResourceLocation biomeId = biomeRegistry.m_7981_(level.m_204166_(pos).m_203334_());
        String dimId = level.m_46472_().m_135782_().toString();
        // Taking the level time modulo 24000 gives the position within one day; for example, 30000
        // becomes 6000.
        long dayTime = level.m_46468_() % 24000L;
        boolean isRaining = level.m_46471_();
        boolean isThundering = level.m_46470_();

        // 必要な Observation の種類を先に判定（不要なら視線解析をスキップ）
        boolean needObsEntity = false, needObsBlock = false, needObsItemHand = false, needObsItemEntity = false;
        // The observation flags stay false unless observation is enabled and the manager reports
        // at least one observation requirement, which skips all ray casting otherwise.
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        if (cfg.observationEnabled && QuestManager.getInstance().hasObservationRequirements()) {
            // The quest set used for the flags follows environmentOnlyVisibleQuests, the same
            // scope used when the observations are applied below.
            Collection<Quest> questsForFlags = cfg.environmentOnlyVisibleQuests
                    ? manager.getVisibleQuests(player.m_20148_())
                    : manager.getAllQuests();
            for (Quest q : questsForFlags) {
                if (progress.isQuestCompleted(q.getId())) continue;
                for (Requirement r : q.getRequirements()) {
                    if (r instanceof ObservationRequirement or) {
                        // Only requirements whose timer is not yet full ask for a scan, so
                        // finished observations stop costing ray casts.
                        if (progress.getRequirementProgress(q.getId(), r) < or.getTimer()) {
                            // The switch matches exact lowercase strings, and String.valueOf turns
                            // a null type into "null", which sets no flag.
                            switch (String.valueOf(or.getObserveType())) {
                                case "entity" -> needObsEntity = true;
                                case "block" -> needObsBlock = true;
                                case "item_hand" -> needObsItemHand = true;
                                case "item_entity" -> needObsItemEntity = true;
                            }
                        }
                    }
                }
            }
        }
        if (!cfg.observationEnabled) {
            needObsEntity = needObsBlock = needObsItemHand = needObsItemEntity = false;
        }

        // The look distance is at least 1 block; a configured 0 or negative value becomes 1.0.
        double MAX_LOOK_DIST = Math.max(1.0, cfg.observationMaxLookDistance);
        Entity lookedEntity = null;
        ResourceLocation lookedEntityTypeId = null;
        ResourceLocation lookedBlockId = null;
        String handItemId = null;
        String lookedItemEntityItemId = null;

        // RayTrace は必要な種類だけ実施し、かつ視線/手持ちが直前tickと変化なければ再利用
        if (needObsEntity || needObsBlock || needObsItemHand || needObsItemEntity) {
            // Each player gets one LookCache, created on first use and kept until disconnect.
            LookCache cache = LOOK_CACHE.computeIfAbsent(player.m_20148_(), k -> new LookCache());
            Vec3 nowPos = player.m_20299_(1.0f);
            Vec3 nowDir = player.m_20252_(1.0f);
            // nowHand is null when the held stack is empty, otherwise the item's registry id
            // string.
            String nowHand = player.m_21205_().m_41619_()
                    ? null
                    : BuiltInRegistries.f_257033_.m_7981_(player.m_21205_().m_41720_()).toString();

            // Position and direction count as unchanged when their m_82557_ value against the
            // cached vectors is under 1.0e-4; a null cached vector on the first scan always forces
            // a fresh one.
            boolean posSame = cache.pos != null && cache.pos.m_82557_(nowPos) < 1.0e-4;
            boolean dirSame = cache.dir != null && cache.dir.m_82557_(nowDir) < 1.0e-4;
            boolean handSame = Objects.equals(cache.handItemId, nowHand);

            // When eye position, look direction and held item all match the last scan, the stored
            // results are reused and the block ray cast is skipped.
            if (posSame && dirSame && handSame) {
                // 再利用
                lookedEntityTypeId = cache.entityTypeId;
                lookedBlockId = cache.blockId;
                lookedItemEntityItemId = cache.itemEntityItemId;
                handItemId = cache.handItemId;
            } else {
                // 必要な種類のみ解析
                if (needObsEntity || needObsItemEntity) {
                    // The entity ray cast also feeds item_entity checks, since an item on the
                    // ground is found as an ItemEntity.
                    lookedEntity = getLookedEntity(player, MAX_LOOK_DIST);
                    lookedEntityTypeId = lookedEntity != null ? BuiltInRegistries.f_256780_.m_7981_(lookedEntity.m_6095_()) : null;
                    if (lookedEntity instanceof ItemEntity itemEntity) {
                        ItemStack itemStack = itemEntity.m_32055_();
                        if (!itemStack.m_41619_()) {
                            lookedItemEntityItemId = BuiltInRegistries.f_257033_.m_7981_(itemStack.m_41720_()).toString();
                        }
                    }
                }
                if (needObsBlock) {
                    // The block ray cast runs only when some block observation still needs time.
                    lookedBlockId = getLookedBlock(level, player, MAX_LOOK_DIST);
                }
                if (needObsItemHand) {
                    handItemId = nowHand;
                } else {
                    // 手持ちは軽コストなので常時取得してもよい
                    handItemId = nowHand;
                }

                // キャッシュ更新
                cache.pos = nowPos;
                // The cache stores this scan's inputs and all results, including nulls for kinds
                // that were not scanned.
                cache.dir = nowDir;
                cache.handItemId = handItemId;
                cache.entityTypeId = lookedEntityTypeId;
                cache.blockId = lookedBlockId;
                cache.itemEntityItemId = lookedItemEntityItemId;
            }

            // 視線対象エンティティとアイテム（軽微追加コストのため必要時のみ）
            if (needObsEntity || needObsItemEntity) {
                // The entity scan is repeated even on a cache hit, so entities that move while the
                // player stands still are still noticed; the cache then only saves the block ray
                // cast.
                lookedEntity = getLookedEntity(player, MAX_LOOK_DIST);
                lookedEntityTypeId = lookedEntity != null ? BuiltInRegistries.f_256780_.m_7981_(lookedEntity.m_6095_()) : null;
                // The item id is cleared before the new check so a value from the cache cannot
                // survive when the looked-at entity is no longer an item.
                lookedItemEntityItemId = null;
                if (lookedEntity instanceof ItemEntity itemEntity) {
                    ItemStack itemStack = itemEntity.m_32055_();
                    if (!itemStack.m_41619_()) {
                        lookedItemEntityItemId = BuiltInRegistries.f_257033_.m_7981_(itemStack.m_41720_()).toString();
                    }
                }
                cache.entityTypeId = lookedEntityTypeId;
                cache.itemEntityItemId = lookedItemEntityItemId;
            }
        }

        // Observation 要件にのみ作用。候補は事前計算済みインデックスから取得
        if (needObsEntity || needObsBlock || needObsItemHand || needObsItemEntity) {
            // Candidates come from the manager's list of observation requirements rather than from
            // every quest's full requirement list.
            for (QuestManager.QuestRequirementRef ref : manager.getObservationRequirements()) {
                Quest quest = ref.quest;
                if (progress.isQuestCompleted(quest.getId())) continue;
                // Applies the same visibility rule used when computing the flags, so no
                // requirement is credited that did not count toward a scan.
                if (cfg.environmentOnlyVisibleQuests && !quest.isVisible(progress)) continue;
                if (!(ref.requirement instanceof ObservationRequirement obsReq)) continue;
                int before = progress.getRequirementProgress(quest.getId(), ref.requirement);
                // Requirements whose timer is already full are skipped, so the cap below is never
                // passed.
                if (before >= obsReq.getTimer()) continue;

                boolean match = false;
                String target = obsReq.getTargetId();
                String type = obsReq.getObserveType();
                // Both sides are normalized before comparing; for example, a target of
                // "Minecraft_Zombie" and a looked-at "minecraft:zombie" both become
                // "minecraft:zombie".
                String normalized = normalizeId(target);
                if ("entity".equalsIgnoreCase(type)) {
                    match = lookedEntityTypeId != null && normalizeId(lookedEntityTypeId.toString()).equals(normalized);
                } else if ("block".equalsIgnoreCase(type)) {
                    match = lookedBlockId != null && normalizeId(lookedBlockId.toString()).equals(normalized);
                } else if ("item_hand".equalsIgnoreCase(type)) {
                    match = handItemId != null && normalizeId(handItemId).equals(normalized);
                } else if ("item_entity".equalsIgnoreCase(type)) {
                    match = lookedItemEntityItemId != null && normalizeId(lookedItemEntityItemId).equals(normalized);
                }
                if (match) {
                    // Read before the write so QuestStartedEvent fires only when this match is the
                    // quest's first progress of any kind.
                    boolean anyBefore = hasAnyProgress(progress, quest);
                    // タイマー加算はスキャン間隔を考慮して調整
                    int increment = Math.max(1, cfg.observationScanIntervalTicks);
                    // Each match adds the scan interval in ticks, at least 1, and is capped at the
                    // timer; for example, timer 100, before 95 and interval 20 give 100.
                    int now = Math.min(obsReq.getTimer(), before + increment);
                    if (now != before) {
                        progress.setRequirementProgress(quest.getId(), ref.requirement, now);
                        changed = true;
                        try {
                            // Observations post no pre-progress event, so listeners cannot cancel
                            // them; listener exceptions are swallowed after the value has already
                            // been written.
                            QuestEventBus.post(new QuestProgressEvent(player, quest, ref.requirement, before, now));
                            if (!anyBefore && now > 0) {
                                QuestEventBus.post(new QuestStartedEvent(player, quest));
                            }
                        } catch (Throwable ignored) {}
                        if (QuestoryConfig.getInstance().debugMode) {
                            Questory.LOGGER.debug("[Questory Debug] Observation matched: type={}, target={}, lookedEntity={}, lookedBlock={}, hand={}, itemEntity={}, now={}/{}",
                                    type, target,
                                    lookedEntityTypeId != null ? lookedEntityTypeId : "null",
                                    lookedBlockId != null ? lookedBlockId : "null",
                                    handItemId,
                                    lookedItemEntityItemId,
                                    now, obsReq.getTimer());
                        }
                    }
                } else if (QuestoryConfig.getInstance().debugMode) {
                    Questory.LOGGER.debug("[Questory Debug] Observation no match: type={}, target={}, lookedEntity={}, lookedBlock={}, hand={}, itemEntity={}",
                            type, target,
                            lookedEntityTypeId != null ? lookedEntityTypeId : "null",
                            lookedBlockId != null ? lookedBlockId : "null",
                            handItemId,
                            lookedItemEntityItemId);
                }
            }
        }

        // 以降の各種要件評価も上記と同じ可視性条件で適用
        Collection<Quest> mainQuestList = cfg.environmentOnlyVisibleQuests
                ? manager.getVisibleQuests(player.m_20148_())
                : manager.getAllQuests();
        // Uses the same visibility scope as the observation pass for every remaining requirement
        // kind.
        for (Quest quest : mainQuestList) {
            if (progress.isQuestCompleted(quest.getId())) continue;

            for (Requirement req : quest.getRequirements()) {
                if (req instanceof BiomeRequirement biomeReq) {
                    boolean ok;
                    if (biomeReq.isTag()) {
                        // For tag biomes the first character of the stored id is dropped; for
                        // example, "#minecraft:is_forest" tests the tag minecraft:is_forest
                        // against the biome at the player's position.
                        TagKey<Biome> key = TagKey.m_203882_(Registries.f_256952_,
                                new ResourceLocation(biomeReq.getBiomeId().substring(1)));
                        ok = level.m_204166_(pos).m_203656_(key);
                    } else {
                        // Plain biome ids are compared as exact strings with no normalization, so
                        // the stored id must be the full namespaced form.
                        ok = biomeId != null && biomeId.toString().equals(biomeReq.getBiomeId());
                    }
                    int before = progress.getRequirementProgress(quest.getId(), req);
                    boolean anyBefore = hasAnyProgress(progress, quest);
                    // Biome progress is a 0 or 1 flag, and leaving the biome resets it to 0 on the
                    // next tick.
                    int now = ok ? 1 : 0;
                    if (before != now) {
                        // Pre-progress events are posted only when progress rises; drops to 0 are
                        // written without asking listeners.
                        if (now > before) {
                            try {
                            QuestRequirementPreProgressEvent pre = new QuestRequirementPreProgressEvent(player, quest, req, now - before);
                            QuestEventBus.post(pre);
                                // A cancel ends only this requirement: nothing is written, and the
                                // same check runs again on the next tick.
                                if (pre.isCanceled()) continue;
                                // QuestPreStartEvent is asked only when the quest has no progress
                                // yet and the delta reported after posting is still positive.
                                if (!anyBefore && pre.getDelta() > 0) {
                                    QuestPreStartEvent preStart = new QuestPreStartEvent(player, quest);
                                    QuestEventBus.post(preStart);
                                    if (preStart.isCanceled()) continue;
                                }
                            } catch (Throwable ignored) {}
                        }
                        progress.setRequirementProgress(quest.getId(), req, now);
                        changed = true;
                        try {
                            QuestEventBus.post(new QuestProgressEvent(player, quest, req, before, now));
                            if (!anyBefore && now > 0) {
                                QuestEventBus.post(new QuestStartedEvent(player, quest));
                            }
                        } catch (Throwable ignored) {}
                    }
                    continue;
                }

                if (req instanceof DimensionRequirement dimReq) {
                    // The dimension must equal the full id string, such as "minecraft:the_nether";
                    // any other dimension resets progress to 0.
                    boolean ok = dimId.equals(dimReq.getDimensionId());
                    int before = progress.getRequirementProgress(quest.getId(), req);
                    boolean anyBefore = hasAnyProgress(progress, quest);
                    int now = ok ? 1 : 0;
                    if (before != now) {
                        if (now > before) {
                            try {
                            QuestRequirementPreProgressEvent pre = new QuestRequirementPreProgressEvent(player, quest, req, now - before);
                            QuestEventBus.post(pre);
                                if (pre.isCanceled()) continue;
                                if (!anyBefore && pre.getDelta() > 0) {
                                    QuestPreStartEvent preStart = new QuestPreStartEvent(player, quest);
                                    QuestEventBus.post(preStart);
                                    if (preStart.isCanceled()) continue;
                                }
                            } catch (Throwable ignored) {}
                        }
                        progress.setRequirementProgress(quest.getId(), req, now);
                        changed = true;
                        try {
                            QuestEventBus.post(new QuestProgressEvent(player, quest, req, before, now));
                            if (!anyBefore && now > 0) {
                                QuestEventBus.post(new QuestStartedEvent(player, quest));
                            }
                        } catch (Throwable ignored) {}
                    }
                    continue;
                }

                if (req instanceof LocationRequirement locReq) {
                    // In another dimension nothing is written, so location progress keeps its last
                    // value instead of being reset as biome progress is.
                    boolean dimOk = locReq.getDimension().equals(dimId);
                    if (dimOk) {
                        int dx = pos.m_123341_() - locReq.getX();
                        int dy = pos.m_123342_() - locReq.getY();
                        int dz = pos.m_123343_() - locReq.getZ();
                        int r = locReq.getRange();
                        // Uses squared distance in whole blocks; for example, offsets 3, 4 and 0
                        // with range 5 give 25 <= 25, which counts as inside.
                        boolean ok = (dx * dx + dy * dy + dz * dz) <= (r * r);
                        int before = progress.getRequirementProgress(quest.getId(), req);
                        boolean anyBefore = hasAnyProgress(progress, quest);
                        int now = ok ? 1 : 0;
                        if (before != now) {
                            if (now > before) {
                                try {
                            QuestRequirementPreProgressEvent pre = new QuestRequirementPreProgressEvent(player, quest, req, now - before);
                            QuestEventBus.post(pre);
                                    if (pre.isCanceled()) continue;
                                    if (!anyBefore && pre.getDelta() > 0) {
                                        QuestPreStartEvent preStart = new QuestPreStartEvent(player, quest);
                                        QuestEventBus.post(preStart);
                                        if (preStart.isCanceled()) continue;
                                    }
                                } catch (Throwable ignored) {}
                            }
                            progress.setRequirementProgress(quest.getId(), req, now);
                            changed = true;
                            try {
                                QuestEventBus.post(new QuestProgressEvent(player, quest, req, before, now));
                                if (!anyBefore && now > 0) {
                                    QuestEventBus.post(new QuestStartedEvent(player, quest));
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                    continue;
                }

                if (req instanceof RegionRequirement regReq) {
                    boolean dimOk = regReq.getDimension().equals(dimId);
                    // Bounds are inclusive on all axes, and a wrong dimension makes `in` false,
                    // which resets region progress to 0 unlike the location check.
                    boolean in = dimOk &&
                            pos.m_123341_() >= regReq.getMinX() && pos.m_123341_() <= regReq.getMaxX() &&
                            pos.m_123342_() >= regReq.getMinY() && pos.m_123342_() <= regReq.getMaxY() &&
                            pos.m_123343_() >= regReq.getMinZ() && pos.m_123343_() <= regReq.getMaxZ();
                    int before = progress.getRequirementProgress(quest.getId(), req);
                    boolean anyBefore = hasAnyProgress(progress, quest);
                    int now = in ? 1 : 0;
                    if (before != now) {
                        if (now > before) {
                            try {
                            QuestRequirementPreProgressEvent pre = new QuestRequirementPreProgressEvent(player, quest, req, now - before);
                            QuestEventBus.post(pre);
                                if (pre.isCanceled()) continue;
                                if (!anyBefore && pre.getDelta() > 0) {
                                    QuestPreStartEvent preStart = new QuestPreStartEvent(player, quest);
                                    QuestEventBus.post(preStart);
                                    if (preStart.isCanceled()) continue;
                                }
                            } catch (Throwable ignored) {}
                        }
                        progress.setRequirementProgress(quest.getId(), req, now);
                        changed = true;
                        try {
                            QuestEventBus.post(new QuestProgressEvent(player, quest, req, before, now));
                            if (!anyBefore && now > 0) {
                                QuestEventBus.post(new QuestStartedEvent(player, quest));
                            }
                        } catch (Throwable ignored) {}
                    }
                    continue;
                }

                if (req instanceof TimeRequirement timeReq) {
                    long start = timeReq.getStart();
                    long end = timeReq.getEnd();
                    boolean inWindow;
                    // Ends are inclusive; when start is after end the window wraps past midnight,
                    // so start 13000 and end 1000 accept 23000 and 500 but not 6000.
                    if (start <= end) {
                        inWindow = dayTime >= start && dayTime <= end;
                    } else {
                        // 日付を跨ぐ場合
                        inWindow = dayTime >= start || dayTime <= end;
                    }
                    int before = progress.getRequirementProgress(quest.getId(), req);
                    boolean anyBefore = hasAnyProgress(progress, quest);
                    int now = inWindow ? 1 : 0;
                    if (before != now) {
                        if (now > before) {
                            try {
                            QuestRequirementPreProgressEvent pre = new QuestRequirementPreProgressEvent(player, quest, req, now - before);
                            QuestEventBus.post(pre);
                                if (pre.isCanceled()) continue;
                                if (!anyBefore && pre.getDelta() > 0) {
                                    QuestPreStartEvent preStart = new QuestPreStartEvent(player, quest);
                                    QuestEventBus.post(preStart);
                                    if (preStart.isCanceled()) continue;
                                }
                            } catch (Throwable ignored) {}
                        }
                        progress.setRequirementProgress(quest.getId(), req, now);
                        changed = true;
                        try {
                            QuestEventBus.post(new QuestProgressEvent(player, quest, req, before, now));
                            if (!anyBefore && now > 0) {
                                QuestEventBus.post(new QuestStartedEvent(player, quest));
                            }
                        } catch (Throwable ignored) {}
                    }
                    continue;
                }

                if (req instanceof WeatherRequirement weatherReq) {
                    // THUNDER needs only thunder; RAIN needs rain without thunder; CLEAR needs
                    // neither.
                    boolean ok = switch (weatherReq.getMode()) {
                        case CLEAR -> !isRaining && !isThundering;
                        case RAIN -> isRaining && !isThundering;
                        case THUNDER -> isThundering;
                    };
                    int before = progress.getRequirementProgress(quest.getId(), req);
                    boolean anyBefore = hasAnyProgress(progress, quest);
                    int now = ok ? 1 : 0;
                    if (before != now) {
                        if (now > before) {
                            try {
                            QuestRequirementPreProgressEvent pre = new QuestRequirementPreProgressEvent(player, quest, req, now - before);
                            QuestEventBus.post(pre);
                                if (pre.isCanceled()) continue;
                                if (!anyBefore && pre.getDelta() > 0) {
                                    QuestPreStartEvent preStart = new QuestPreStartEvent(player, quest);
                                    QuestEventBus.post(preStart);
                                    if (preStart.isCanceled()) continue;
                                }
                            } catch (Throwable ignored) {}
                        }
                        progress.setRequirementProgress(quest.getId(), req, now);
                        changed = true;
                        try {
                            QuestEventBus.post(new QuestProgressEvent(player, quest, req, before, now));
                            if (!anyBefore && now > 0) {
                                QuestEventBus.post(new QuestStartedEvent(player, quest));
                            }
                        } catch (Throwable ignored) {}
                    }
                    continue;
                }

                if (req instanceof StructureRequirement structReq) {
                    boolean ok = false;
                    try {
                        StructureManager mgr = level.m_215010_();
                        // A "#" prefix selects a structure tag; otherwise the id names one
                        // structure from the level's registry.
                        if (structReq.getStructureId().startsWith("#")) {
                            TagKey<Structure> tag = TagKey.m_203882_(Registries.f_256944_,
                                    new ResourceLocation(structReq.getStructureId().substring(1)));
                            ok = mgr.m_220491_(pos, tag).m_73603_();
                        } else {
                            var structReg = level.m_9598_().m_175515_(Registries.f_256944_);
                            var key = ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation(structReq.getStructureId()));
                            var structure = structReg.m_6246_(key);
                            // A structure id that does not resolve counts as not inside.
                            ok = structure != null && mgr.m_220524_(pos, structure).m_73603_();
                        }
                    } catch (Throwable ignored) {
                    }
                    // Any exception during the lookup leaves ok false, so a bad id only keeps this
                    // requirement at 0.
                    int before = progress.getRequirementProgress(quest.getId(), req);
                    boolean anyBefore = hasAnyProgress(progress, quest);
                    int now = ok ? 1 : 0;
                    if (before != now) {
                        if (now > before) {
                            try {
                            QuestRequirementPreProgressEvent pre = new QuestRequirementPreProgressEvent(player, quest, req, now - before);
                            QuestEventBus.post(pre);
                                if (pre.isCanceled()) continue;
                                if (!anyBefore && pre.getDelta() > 0) {
                                    QuestPreStartEvent preStart = new QuestPreStartEvent(player, quest);
                                    QuestEventBus.post(preStart);
                                    if (preStart.isCanceled()) continue;
                                }
                            } catch (Throwable ignored) {}
                        }
                        progress.setRequirementProgress(quest.getId(), req, now);
                        changed = true;
                        try {
                            QuestEventBus.post(new QuestProgressEvent(player, quest, req, before, now));
                            if (!anyBefore && now > 0) {
                                QuestEventBus.post(new QuestStartedEvent(player, quest));
                            }
                        } catch (Throwable ignored) {}
                    }
                    continue;
                }

                // Observation requirements were already credited in the timer pass above and must
                // not be reset here.
                if (req instanceof ObservationRequirement) {
                    // ここでは評価しない（前方の視線スキャンのタイマー加算で処理）
                    continue;
                }
                
                // OPAC integration: チャンククレーム
                if (req instanceof ClaimRequirement claimReq) {
                    // Claims are checked only on ticks where the player's tick counter is a
                    // multiple of the configured interval; between checks the stored value is left
                    // untouched.
                    if (cfg.opacIntegrationEnabled && cfg.opacEnableClaimRequirements && player.f_19797_ % cfg.opacClaimCheckIntervalTicks == 0) {
                        boolean ok = claimReq.checkForPlayer(player);
                        int before = progress.getRequirementProgress(quest.getId(), req);
                        boolean anyBefore = hasAnyProgress(progress, quest);
                        int now = ok ? 1 : 0;
                        if (before != now) {
                            if (now > before) {
                                try {
                                    QuestRequirementPreProgressEvent pre = new QuestRequirementPreProgressEvent(player, quest, req, now - before);
                                    QuestEventBus.post(pre);
                                    if (pre.isCanceled()) continue;
                                    if (!anyBefore && pre.getDelta() > 0) {
                                        QuestPreStartEvent preStart = new QuestPreStartEvent(player, quest);
                                        QuestEventBus.post(preStart);
                                        if (preStart.isCanceled()) continue;
                                    }
                                } catch (Throwable ignored) {}
                            }
                            progress.setRequirementProgress(quest.getId(), req, now);
                            changed = true;
                            try {
                                QuestEventBus.post(new QuestProgressEvent(player, quest, req, before, now));
                                if (!anyBefore && now > 0) {
                                    QuestEventBus.post(new QuestStartedEvent(player, quest));
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                    continue;
                }
                
                // OPAC integration: チャンククレーム数
                if (req instanceof ClaimCountRequirement claimCountReq) {
                    if (cfg.opacIntegrationEnabled && cfg.opacEnableClaimRequirements && player.f_19797_ % cfg.opacClaimCheckIntervalTicks == 0) {
                        // Stores the absolute claim count, not a 0/1 flag.
                        int currentCount = claimCountReq.getCurrentCount(player);
                        int before = progress.getRequirementProgress(quest.getId(), req);
                        boolean anyBefore = hasAnyProgress(progress, quest);
                        
                        // Claim-count progress only rises; for example, before 2 and 5 claims now
                        // posts a delta of 3 and stores 5, while losing claims later never lowers
                        // it.
                        if (currentCount > before) {
                            try {
                                QuestRequirementPreProgressEvent pre = new QuestRequirementPreProgressEvent(player, quest, req, currentCount - before);
                                QuestEventBus.post(pre);
                                if (pre.isCanceled()) continue;
                                if (!anyBefore && pre.getDelta() > 0) {
                                    QuestPreStartEvent preStart = new QuestPreStartEvent(player, quest);
                                    QuestEventBus.post(preStart);
                                    if (preStart.isCanceled()) continue;
                                }
                            } catch (Throwable ignored) {}
                            progress.setRequirementProgress(quest.getId(), req, currentCount);
                            changed = true;
                            try {
                                QuestEventBus.post(new QuestProgressEvent(player, quest, req, before, currentCount));
                                if (!anyBefore && currentCount > 0) {
                                    QuestEventBus.post(new QuestStartedEvent(player, quest));
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                    continue;
                }

                // Equipment requirement
                if (req instanceof EquipItemRequirement equipReq) {
                    // Equipment is checked on its own tick interval, with the same
                    // skip-between-checks rule as claims.
                    if (player.f_19797_ % cfg.equipmentCheckIntervalTicks == 0) {
                        boolean allEquipped = equipReq.isEquipped(player);
                        int before = progress.getRequirementProgress(quest.getId(), req);
                        boolean anyBefore = hasAnyProgress(progress, quest);
                        // All-or-nothing: with all entries worn the value equals the entry count,
                        // otherwise 0; for example, 2 of 3 entries worn stores 0.
                        int now = allEquipped ? equipReq.getEntries().size() : 0;
                        
                        if (before != now) {
                            if (now > before) {
                                try {
                                    QuestRequirementPreProgressEvent pre = new QuestRequirementPreProgressEvent(player, quest, req, now - before);
                                    QuestEventBus.post(pre);
                                    if (pre.isCanceled()) continue;
                                    if (!anyBefore && pre.getDelta() > 0) {
                                        QuestPreStartEvent preStart = new QuestPreStartEvent(player, quest);
                                        QuestEventBus.post(preStart);
                                        if (preStart.isCanceled()) continue;
                                    }
                                } catch (Throwable ignored) {}
                            }
                            progress.setRequirementProgress(quest.getId(), req, now);
                            changed = true;
                            try {
                                QuestEventBus.post(new QuestProgressEvent(player, quest, req, before, now));
                                if (!anyBefore && now > 0) {
                                    QuestEventBus.post(new QuestStartedEvent(player, quest));
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                    continue;
                }
            }

            // クエスト完了判定
            if (!progress.isQuestCompleted(quest.getId()) && quest.canComplete(progress)) {
                // 完了可能になったことを一度だけ通知
                try {
                    // Runs after every requirement of the quest has been evaluated in this pass;
                    // errors from the notification are ignored so the completion step still runs.
                    manager.notifyQuestReadyOnce(player, progress, quest);
                } catch (Throwable ignored) {
                }
                if (cfg.autoCompleteWhenRequirementsMet) {
                    try {
                        // A failing auto-complete is logged and the loop moves on to the next
                        // quest.
                        manager.completeQuest(player, quest.getId());
                    } catch (Throwable t) {
                        Questory.LOGGER.error(
                                "Auto-complete failed for quest {}: {}", quest.getId(), t.getMessage());
                    }
                }
            }
        }

        if (changed) {
            // One sync covers every change from both the observation and the environment passes.
            NetworkManager.sendToClient(player, new ProgressSyncPacket(progress));
        }
    }

    private static boolean hasAnyProgress(QuestProgress progress, Quest quest) {
        // Returns true as soon as any requirement of the quest is above 0; callers read it before
        // writing, to detect a quest's first progress.
        for (Requirement r : quest.getRequirements()) {
            if (progress.getRequirementProgress(quest.getId(), r) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * ステージ変更時の処理
     */
    public static void onStageChanged(ServerPlayer player, String stage, boolean added) {
        // Stage changes touch only StageRequirement entries whose stage name matches exactly.
        QuestManager manager = QuestManager.getInstance();
        QuestProgress progress = manager.getProgress(player.m_20148_());
        boolean changed = false;

        for (Quest quest : manager.getAllQuests()) {
            if (progress.isQuestCompleted(quest.getId()))
                continue;

            for (Requirement req : quest.getRequirements()) {
                if (req instanceof StageRequirement stageReq) {
                    if (stageReq.getStage().equals(stage)) {
                        // Adding a stage sets 1 and removing it sets 0, so a removed stage lowers
                        // progress again.
                        int newProgress = added ? 1 : 0;
                        int oldProgress = progress.getRequirementProgress(quest.getId(), req);

                        if (oldProgress != newProgress) {
                            // No pre-progress events are posted here, so stage changes cannot be
                            // cancelled by listeners.
                            boolean anyBefore = hasAnyProgress(progress, quest);
                            progress.setRequirementProgress(quest.getId(), req, newProgress);
                            changed = true;
                            try {
                                QuestEventBus.post(new QuestProgressEvent(player, quest, req, oldProgress, newProgress));
                                if (!anyBefore && newProgress > 0) {
                                    QuestEventBus.post(new QuestStartedEvent(player, quest));
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                }
            }
        }

        if (changed) {
            // Synced once, only when at least one matching requirement changed.
            NetworkManager.sendToClient(player, new ProgressSyncPacket(progress));
        }
    }

    /**
     * プレイヤーの視線の先にあるエンティティ（またはアイテムエンティティ）を取得
     * レイキャストで見つからない場合はコーン判定で補う
     */
    private static Entity getLookedEntity(ServerPlayer player, double maxDistance) {
        Vec3 eyePos = player.m_20299_(1.0f);
        // Eye position and look direction are both read at partial tick 1.0, the same values the
        // look cache compares.
        Vec3 look = player.m_20252_(1.0f);

        // 1) 直接のレイキャストで最初に当たるエンティティを探す
        Vec3 end = eyePos.m_82520_(look.f_82479_ * maxDistance, look.f_82480_ * maxDistance, look.f_82481_ * maxDistance);
        // The search box is built from the player's box and the look vector scaled to the maximum
        // distance, and is reused by the fallback scan.
        AABB aabb = player.m_20191_().m_82369_(look.m_82490_(maxDistance)).m_82400_(1.0);
        // The filter drops the player itself and entities failing the two checks; the last
        // argument is the squared maximum distance.
        EntityHitResult ehr = ProjectileUtil.m_37287_(
                player,
                eyePos,
                end,
                aabb,
                e -> e != null && !e.m_5833_() && e.m_6087_() && e != player,
                maxDistance * maxDistance
        );
        if (ehr != null) {
            // A direct ray hit wins over the fallback, even when a nearer entity is only near the
            // line of sight.
            return ehr.m_82443_();
        }

        // 2) コーン判定（フォールバック）
        double cosThreshold = 0.94; // 約20度
        // Entities whose centre lies within that angle of the look direction are accepted, which
        // helps with small targets such as dropped items that a thin ray misses.
        Entity best = null;
        double bestDist2 = Double.MAX_VALUE;

        for (Entity e : player.m_9236_().m_6249_(player, aabb, ent -> ent != null && !ent.m_5833_() && ent.m_6087_() && ent != player)) {
            // Measures from the eye to the centre of the entity's box.
            Vec3 to = e.m_20191_().m_82399_().m_82546_(eyePos);
            double dist2 = to.m_82556_();
            // Compared squared to avoid a square root; for example, a maximum of 16 rejects
            // anything beyond 256.
            if (dist2 > maxDistance * maxDistance) continue;
            double cos = to.m_82541_().m_82526_(look);
            // Among candidates inside the cone that pass the m_142582_ check, the nearest is kept.
            if (cos >= cosThreshold && player.m_142582_(e)) {
                if (dist2 < bestDist2) {
                    bestDist2 = dist2;
                    best = e;
                }
            }
        }
        
        // Null when neither the ray nor the cone finds anything, which makes entity and
        // item-entity observations fail to match.
        return best;
    }

    /**
     * プレイヤーの視線の先にあるブロックのIDを取得
     */
    private static ResourceLocation getLookedBlock(ServerLevel level, ServerPlayer player, double maxDistance) {
        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 look = player.m_20252_(1.0f);
        Vec3 end = eyePos.m_82520_(look.f_82479_ * maxDistance, look.f_82480_ * maxDistance, look.f_82481_ * maxDistance);

        // Clips against block outline shapes and ignores fluids, so looking through water reports
        // the block behind it.
        BlockHitResult bhr = level.m_45547_(new ClipContext(
                eyePos,
                end,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                player
        ));

        // A miss returns null, so block observations match nothing on that tick.
        if (bhr != null && bhr.m_6662_() == HitResult.Type.BLOCK) {
            BlockPos bpos = bhr.m_82425_();
            Block block = level.m_8055_(bpos).m_60734_();
            return BuiltInRegistries.f_256975_.m_7981_(block);
        }
        return null;
    }

    // 視線/ヒットのキャッシュ（直前のrunで再利用）
    private static final Map<UUID, LookCache> LOOK_CACHE = new HashMap<>();

    /**
     * One per player in LOOK_CACHE; the first three fields are the inputs of the last scan and the
     * rest are its results, any of which may be null.
     */
    private static class LookCache {
        /**
         * Eye position at the last scan.
         */
        Vec3 pos;
        /**
         * Look direction at the last scan.
         */
        Vec3 dir;
        /**
         * Held item id at the last scan, or null for an empty hand.
         */
        String handItemId;
        ResourceLocation entityTypeId;
        ResourceLocation blockId;
        String itemEntityItemId;
    }

    /**
     * IDの正規化
     * - null は空文字、前後の空白を除去して小文字化
     * - "minecraft_apple", "minecraft/apple" → "minecraft:apple"
     * - パスのみ → "minecraft:" を補完
     */
    private static String normalizeId(String id) {
        if (id == null) return "";
        String s = id.trim().toLowerCase(Locale.ROOT);
        // A null or blank id becomes "", which no looked-at id equals.
        if (s.isEmpty()) return s;
        // すでにnamespace:pathならそのまま
        if (s.contains(":")) return s;
        // "minecraft_..." や "minecraft/..." に対応
        if (s.startsWith("minecraft")) {
            // Any id starting with the letters "minecraft" is split there; "minecraft_apple" and
            // "minecraft/apple" both become "minecraft:apple".
            String path = s.substring("minecraft".length());
            if (path.startsWith("_") || path.startsWith("/")) path = path.substring(1);
            s = "minecraft:" + path;
        } else {
            // パスのみ → minecraft名前空間を補完
            s = "minecraft:" + s;
        }
        // Ids that already contain ":" come back unchanged apart from trimming and lower-casing,
        // and a bare path such as "stone" becomes "minecraft:stone".
        return s;
    }
}
