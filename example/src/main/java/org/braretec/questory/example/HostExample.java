/*
 * Drives the mod from text lines. main builds a host, joins a first player with operator level 4,
 * then passes each script or standard-input line to run. The constructor loads the mod's start
 * class and registers its hooks before the server starts. run either sends a chat command as the
 * current player or sends a plain action to the server, the client or the Open Parties and Claims
 * API. The current player and its name are shared state: join, as and leave change them, and the
 * client's player supplier reads the name only when it is asked. After every line, printMessages
 * prints only what was not printed before, using per-player counts and a chat index.
 */
package org.braretec.questory.example;

import dev.architectury.networking.NetworkChannel;
import dev.architectury.platform.Platform;
import net.darkhax.gamestages.GameStageHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.api.ServerPartiesManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part, on the stand-ins: a server with a game folder, the mod loaded through its start class,
 * players connected by name, and a client. Each line read is a chat command ("/..."), or a plain action
 * (see {@link #HELP}). Every message a player receives is printed as "[name] text".
 */
public class HostExample {
    /**
     * Loaded by name in the constructor, which calls its init and initClient by reflection with a
     * null target, so both must be public static methods that take no arguments.
     */
    public static final String START_CLASS = "org.braretec.questory.Questory";
    /**
     * Printed for an unknown action word or party subcommand; it gives the argument order that
     * run's switch reads by position.
     */
    static final String HELP = """
        /<command>                 chat command typed by the current player
        join <name> [opLevel]      connect a player (and play as it)
        as <name>                  play as another connected player
        leave [name]               disconnect a player (the current one: another connected player becomes current)
        pickup|craft <item> [n]    pick up or craft items
        kill <entity>              kill an entity
        advancement <id>           earn an advancement
        stat <name> <value>        set a statistic
        stage add|remove <stage>   add or remove a GameStages stage of the player, as its command would
        move <x> <y> <z> [dim]     move (dim: overworld, the_nether, the_end)
        time <dayTime>             set the time of day
        weather clear|rain|thunder set the weather
        biome|structure <id>       set the biome of / place a structure in the current player's chunk column
        tick [n]                   let n ticks pass (server and client)
        wait <seconds>             let real time pass, 20 ticks a second (background work: consent, HTTP, database)
        key <key>                  press a key on the client (J, T, ESC, ENTER, F, C, 0-9, or a GLFW code)
        screen                     print the current screen's text and buttons
        click <label> | <x> <y> [button]  click a button by its label (as printed), or at a point (button 1: right)
        drag <x> <y> <x2> <y2> [button]   press at a point, move to the other, release
        scroll <x> <y> <amount>    turn the mouse wheel at a point (positive: up)
        hold|release <key>         hold a key down or let it go (CTRL, SHIFT, ALT, ...)
        window <width> <height>    set the window size in pixels (854 480 at start)
        scale <n>                  set the client's GUI scale (0: auto)
        type <text>                type into the focused field
        hud                        print the HUD
        party create               Open Parties and Claims: create a party owned by the current player
        party add|remove <name>    add a connected player to that party / remove it from its party
        claim [forceload]          claim the chunk the current player stands in
        quit                       stop the server and leave""";

    public final MinecraftServer server;
    public final Minecraft client;
    private final PrintStream out;
    /**
     * Per player, how many of its messages printMessages has already printed; the next call starts
     * at this index.
     */
    private final Map<ServerPlayer, Integer> printed = new HashMap<>();
    /**
     * Index of the next client chat line to print; it only grows.
     */
    private int chatPrinted;
    /**
     * Target of chat commands and player actions in run. It is null after the last connected
     * player leaves, and those actions then throw an exception that run prints.
     */
    private ServerPlayer current;
    /**
     * Kept apart from current because join sets it before the player exists, and leave clears both
     * together.
     */
    private String currentName;

    /** Boots the host in a game folder: loads the mod, starts the server, opens a client. */
    public HostExample(Path gameFolder, PrintStream out) throws Exception {
        this.out = out;
        Files.createDirectories(gameFolder);
        // The game folder is set first, before the start class is loaded and the server and client
        // are built.
        Platform.setGameFolder(gameFolder.toAbsolutePath(), null);
        Class<?> start = Class.forName(START_CLASS);
        // init registers the mod's hooks, including its SERVER_STARTING handler, so it must run
        // before server.start below. initClient registers the key bindings and the HUD renderer.
        start.getMethod("init").invoke(null);
        start.getMethod("initClient").invoke(null);
        server = new MinecraftServer(gameFolder);
        // The window starts at 854 by 480 pixels; the window action changes it later.
        client = Minecraft.create(854, 480, gameFolder.toFile());
        // The client plays the current player; during a join that is the joining player.
        NetworkChannel.setClientPlayer(() -> currentName == null ? null : server.m_6846_().m_11255_(currentName), null);
        // Starting last means every hook registered above is in place when the server starts.
        server.start();
    }

    /**
     * The current player, or null once every player has left.
     */
    public ServerPlayer player() {
        return current;
    }

    /** Connects a player with an operator level, or plays as it when already connected. */
    public ServerPlayer join(String name, int opLevel) {
        // Set before connecting, not after, because the supplier registered in the constructor
        // looks the player up by this name.
        currentName = name;
        ServerPlayer p = server.m_6846_().m_11255_(name);
        if (p == null) {
            // the client is this player's already while it logs in
            client.f_91074_ = new LocalPlayer(client, java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)), name);
            // Reached only when no player of that name is connected. A player who is already
            // connected keeps its old operator level, because opLevel is then ignored.
            p = server.connect(name, opLevel);
        }
        play(p);
        return current;
    }

    /**
     * Makes p current and builds a new client LocalPlayer from p's UUID and name. It also copies
     * p's m_9236_() into the client, so later client actions apply to this player.
     */
    private void play(ServerPlayer p) {
        current = p;
        currentName = p.m_36316_().getName();
        client.f_91074_ = new LocalPlayer(client, p.m_20148_(), p.m_36316_().getName());
        client.f_91073_ = p.m_9236_();
    }

    /** Runs one line; false after quit. */
    public boolean run(String line) {
        line = line.strip();
        // Blank lines and lines starting with # return true before anything else and print no
        // messages, so comment lines in scripts produce no output.
        if (line.isEmpty() || line.startsWith("#")) return true;
        // Any failure in an action is printed as one "! ..." line and the loop goes on. This
        // covers a missing argument (ArrayIndexOutOfBoundsException) and a bad number
        // (NumberFormatException).
        try {
            if (line.startsWith("/")) {
                // The text after the slash runs as the current player; with no current player this
                // throws, and the catch below reports it.
                current.runCommand(line.substring(1));
            } else {
                // w splits off the action word, arg keeps the rest as typed, and a holds its
                // words. For example, "pickup stone 3" gives w[0] "pickup", arg "stone 3" and a
                // ["stone", "3"].
                String[] w = line.split("\\s+", 2);
                String arg = w.length > 1 ? w[1] : "";
                String[] a = arg.isEmpty() ? new String[0] : arg.split("\\s+");
                switch (w[0]) {
                    // The operator level is 0 when not given.
                    case "join" -> join(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 0);
                    case "as" -> { ServerPlayer p = connected(a[0]); if (p != null) play(p); }
                    // Without a name the current player leaves. A name that is not connected is
                    // reported by connected, and leave then does nothing.
                    case "leave" -> leave(a.length > 0 ? connected(a[0]) : current);
                    case "pickup" -> current.pickUp(stack(a));
                    case "craft" -> current.craft(stack(a));
                    case "kill" -> current.kill(id(a[0]));
                    case "advancement" -> current.awardAdvancement(id(a[0]));
                    case "stat" -> current.setStat(id(a[0]).toString(), Integer.parseInt(a[1]));
                    // Any first word other than remove adds the stage, so "stage foo bar" adds
                    // bar.
                    case "stage" -> { if (a[0].equals("remove")) GameStageHelper.removeStage(current, a[1]); else GameStageHelper.addStage(current, a[1]); }
                    // The optional fourth word picks the level through level(); without it, null
                    // is passed.
                    case "move" -> current.moveTo(a.length > 3 ? level(a[3]) : null, Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                    // Applied to every level the server holds, not only the player's.
                    case "time" -> { for (ServerLevel l : server.m_129785_()) l.m_8615_(Long.parseLong(a[0])); }
                    // Flags: clear gives (false, false), thunder gives (true, true), and rain or
                    // any other word gives (true, false).
                    case "weather" -> { for (ServerLevel l : server.m_129785_()) l.setWeather(!a[0].equals("clear"), a[0].equals("thunder")); }
                    // Both ids go through id(), so a bare name gets the minecraft namespace.
                    case "biome" -> current.m_284548_().setBiome(current.m_20183_(), id(a[0]));
                    case "structure" -> current.m_284548_().m_215010_().addStructure(current.m_20183_(), id(a[0]));
                    case "tick" -> {
                        // Each pass ticks the server before the client. n is 1 by default, and 0
                        // or a negative number runs nothing.
                        for (int i = 0, n = a.length > 0 ? Integer.parseInt(a[0]) : 1; i < n; i++) { server.tick(); client.tick(); }
                    }
                    case "wait" -> {
                        // Each pass ticks the server and client, then sleeps 50 ms, until the
                        // deadline passes. The tick count therefore depends on how long ticks take
                        // and is at most about 20 a second. "wait 0" runs no tick, because the
                        // deadline has already passed at the first check.
                        for (long end = System.nanoTime() + (long) (Double.parseDouble(a[0]) * 1e9); System.nanoTime() < end; Thread.sleep(50)) { server.tick(); client.tick(); }
                    }
                    // The key press is followed by one client tick, with no server tick.
                    case "key" -> { client.pressKey(keyCode(a[0])); client.tick(); }
                    case "screen" -> printScreen();
                    case "click" -> {
                        // Only two integers and an optional one-digit button, separated by single
                        // spaces, count as a point: "click 10 20 1" clicks with button 1 at (10,
                        // 20). "click 10.5 20" or "click Done" goes to clickButton as a label.
                        if (arg.matches("\\d+ \\d+( \\d)?")) click(a, a.length > 2 ? Integer.parseInt(a[2]) : 0);
                        else client.clickButton(arg);
                    }
                    case "drag" -> drag(a);
                    case "scroll" -> client.f_91067_.scroll(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                    // One call serves both words; the flag is true only for hold.
                    case "hold", "release" -> client.holdKey(keyCode(a[0]), w[0].equals("hold"));
                    case "window" -> client.setWindowSize(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
                    case "scale" -> client.setGuiScale(Integer.parseInt(a[0]));
                    // Uses arg, not a, so the text keeps its inner spacing.
                    case "type" -> client.typeText(arg);
                    case "hud" -> print(client.renderHud());
                    case "party" -> {
                        ServerPartiesManager parties = OpenPACServerAPI.get(server).getServerPartiesManager();
                        switch (a[0]) {
                            // The new party is owned by the current player under its current name.
                            case "create" -> parties.createParty(current.m_20148_(), currentName);
                            // The named player is added to whatever party the current player is a
                            // member of.
                            case "add" -> parties.addMember(parties.getPartyByMember(current.m_20148_()), server.m_6846_().m_11255_(a[1]).m_20148_(), a[1]);
                            case "remove" -> parties.removeMember(server.m_6846_().m_11255_(a[1]).m_20148_());
                            default -> out.println(HELP);
                        }
                    }
                    // Shifting each of the two coordinates right by 4 gives chunk coordinates,
                    // rounding down: 37 gives 2 and -1 gives -1. forceload is true only when the
                    // first argument is exactly "forceload".
                    case "claim" -> OpenPACServerAPI.get(server).getServerClaimsManager().claim(current.m_20148_(), current.m_284548_().m_46472_().m_135782_(),
                        current.m_20183_().m_123341_() >> 4, current.m_20183_().m_123343_() >> 4, a.length > 0 && a[0].equals("forceload"));
                    // Returns before printMessages, so nothing more is printed once the server
                    // stops.
                    case "quit" -> { server.stop(); return false; }
                    default -> out.println(HELP);
                }
            }
        } catch (Exception e) {
            out.println("! " + e);
        }
        // Runs after every line that is not skipped, including failed ones, so messages sent
        // before an exception still appear.
        printMessages();
        return true;
    }

    /** The connected player of that name; null, reported in one line, when none is. */
    private ServerPlayer connected(String name) {
        ServerPlayer p = server.m_6846_().m_11255_(name);
        if (p == null) out.println("! not connected: " + name);
        return p;
    }

    /** Disconnects a player; when it is the current one, another connected player (if any) becomes current. */
    private void leave(ServerPlayer p) {
        // A null player comes from connected, which has already reported the name.
        if (p == null) return;
        server.disconnect(p);
        // When another player leaves, the current player stays as it is.
        if (p != current) return;
        List<ServerPlayer> left = server.m_6846_().m_11314_();
        // The first player in the remaining list becomes current through play. With none left,
        // both fields are cleared, and the client supplier then returns null.
        if (left.isEmpty()) { current = null; currentName = null; } else play(left.get(0));
    }

    /**
     * Text with a colon is taken as a full id; otherwise the minecraft namespace is added, so
     * "stone" becomes minecraft:stone.
     */
    private static ResourceLocation id(String text) {
        return text.contains(":") ? new ResourceLocation(text) : new ResourceLocation("minecraft", text);
    }

    /**
     * The item is looked up by id() of the first word; the count is the second word or 1. For
     * example, ["diamond", "5"] gives five minecraft:diamond.
     */
    private static ItemStack stack(String[] a) {
        return new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id(a[0])), a.length > 1 ? Integer.parseInt(a[1]) : 1);
    }

    /**
     * Long and short names are both accepted. Any other word, including a misspelt one, falls to
     * the default key without an error.
     */
    private ServerLevel level(String name) {
        ResourceKey<Level> key = switch (name) {
            case "the_nether", "nether" -> Level.f_46429_;
            case "the_end", "end" -> Level.f_46430_;
            default -> Level.f_46428_;
        };
        return server.m_129880_(key);
    }

    /**
     * Named keys map to fixed codes. Any other single character maps to its upper-case character
     * code: "j" gives 74 and "5" gives 53. Longer text is parsed as a number, and text that is not
     * a number throws NumberFormatException, which run reports.
     */
    private static int keyCode(String key) {
        return switch (key.toUpperCase()) {
            case "ESC", "ESCAPE" -> 256;
            case "ENTER" -> 257;
            case "TAB" -> 258;
            case "BACKSPACE" -> 259;
            case "RIGHT" -> 262;
            case "LEFT" -> 263;
            case "DOWN" -> 264;
            case "UP" -> 265;
            case "SHIFT" -> 340;
            case "CTRL", "CONTROL" -> 341;
            case "ALT" -> 342;
            default -> key.length() == 1 ? Character.toUpperCase(key.charAt(0)) : Integer.parseInt(key);
        };
    }

    /**
     * Press and release happen at the same point with no tick between them, so one line makes a
     * whole click.
     */
    private void click(String[] a, int button) {
        double x = Double.parseDouble(a[0]), y = Double.parseDouble(a[1]);
        client.f_91067_.press(x, y, button, true);
        client.f_91067_.press(x, y, button, false);
    }

    /** Press at the first point, move to the second one GUI pixel at a time, release there. */
    private void drag(String[] a) {
        double x = Double.parseDouble(a[0]), y = Double.parseDouble(a[1]), x2 = Double.parseDouble(a[2]), y2 = Double.parseDouble(a[3]);
        // steps is the larger of the two distances in GUI pixels, and at least 1. From (0, 0) to
        // (10, 4) it is 10, moving through (1, 0.4), (2, 0.8) and so on to (10, 4). A drag to the
        // same point still makes one move.
        int button = a.length > 4 ? Integer.parseInt(a[4]) : 0, steps = (int) Math.max(1, Math.max(Math.abs(x2 - x), Math.abs(y2 - y)));
        client.f_91067_.press(x, y, button, true);
        for (int i = 1; i <= steps; i++) client.f_91067_.move(x + (x2 - x) * i / steps, y + (y2 - y) * i / steps);
        // The last move, with i equal to steps, has already reached the end point exactly, so the
        // release happens there.
        client.f_91067_.press(x2, y2, button, false);
    }

    private void print(List<GuiGraphics.DrawnText> texts) {
        for (GuiGraphics.DrawnText t : texts) out.println("  " + t);
    }

    /**
     * Buttons are printed as [label], the form that click accepts as a label. With no screen, only
     * the header line appears.
     */
    public void printScreen() {
        out.println("screen: " + (client.f_91080_ == null ? "none" : client.f_91080_.getClass().getSimpleName()));
        if (client.f_91080_ == null) return;
        print(client.renderScreen());
        StringBuilder buttons = new StringBuilder("  buttons:");
        for (AbstractButton b : client.buttons()) buttons.append(" [").append(b.m_6035_().getString()).append(']');
        out.println(buttons);
    }

    /** Prints what each player received since the last line, and the client's chat. */
    public void printMessages() {
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            List<Component> messages = p.messages();
            for (int i = printed.getOrDefault(p, 0); i < messages.size(); i++) {
                out.println("[" + p.m_36316_().getName() + "] " + messages.get(i).getString());
            }
            printed.put(p, messages.size());
        }
        List<Component> chat = client.f_91065_.getChat();
        // Client chat uses the single index chatPrinted rather than a map.
        for (; chatPrinted < chat.size(); chatPrinted++) out.println("[client] " + chat.get(chatPrinted).getString());
    }

    /**
     * Arguments: [game folder] [script file]; without a script, lines come from standard input. The outside mods
     * installed beside Questory (e.g. ftbteams, openpartiesandclaims) are named in QUESTORY_MODS, comma-separated.
     */
    public static void main(String[] args) throws Exception {
        // Mods are marked as loaded before the host is built, so the mod checks made when the
        // server starts already see them. Blank entries, such as those from an unset variable, are
        // skipped.
        for (String mod : System.getenv().getOrDefault("QUESTORY_MODS", "").split(",")) {
            if (!mod.isBlank()) Platform.setModLoaded(mod.trim(), true);
        }
        HostExample host = new HostExample(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        // A first player is joined with operator level 4 before any line is read, so actions have
        // a current player from the start.
        host.join("Steve", 4);
        host.printMessages();
        BufferedReader in = args.length > 1 ? Files.newBufferedReader(Path.of(args[1])) : new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // Script lines are echoed with "> " so the output shows which line caused it; standard
            // input is not echoed.
            if (args.length > 1) System.out.println("> " + line);
            if (!host.run(line)) return;
        }
        // End of input stops the server here; quit has already stopped it inside run.
        host.server.stop();
    }
}
