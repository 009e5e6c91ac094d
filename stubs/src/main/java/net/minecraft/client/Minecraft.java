// Stand-in for Minecraft's net.minecraft.client.Minecraft (host class; not the real source).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The client singleton: the open screen, the local player, its level and game mode, and the managers the
 * mod asks for. Nothing is rendered; a screen is drawn into a recording GuiGraphics when the console asks.
 * The launcher makes it (client only), sets {@link #player} and {@link #f_91073_}, and drives the screen
 * through the console methods at the end.
 */
public class Minecraft {
    /** The GUI size screens are laid out in. */
    public static final int GUI_WIDTH = 480, GUI_HEIGHT = 270;
    private static Minecraft instance;

    public Screen screen, f_91080_;
    public ClientLevel f_91073_;
    public LocalPlayer player;
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode(this);
    public final Font font = new Font();
    public final File gameDirectory;
    private final ResourceManager resourceManager = new ResourceManager() {};
    private final TextureManager textureManager = new TextureManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ModelManager modelManager = new ModelManager();
    private final RenderTarget mainRenderTarget = new RenderTarget(GUI_WIDTH * 4, GUI_HEIGHT * 4);
    private volatile boolean running = true;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft m_91087_() { return instance; }
    public static Minecraft getInstance() { return m_91087_(); }

    /** Shows a screen (null closes it): the screen is laid out again and both screen fields follow. */
    public void m_91152_(Screen next) {
        Screen old = screen;
        screen = f_91080_ = next;
        if (next != null) next.init(this, GUI_WIDTH, GUI_HEIGHT);
        if (next != old) System.out.println("[screen] " + (next == null ? "closed" : "opened " + next.getTitle().getString()));
    }
    public void setScreen(Screen next) { m_91152_(next); }

    public boolean m_91302_() { return true; }
    public Overlay getOverlay() { return null; }

    public ResourceManager m_91098_() { return resourceManager; }
    public ResourceManager getResourceManager() { return m_91098_(); }
    public TextureManager m_91097_() { return textureManager; }
    public TextureManager getTextureManager() { return m_91097_(); }
    public ItemRenderer m_91291_() { return itemRenderer; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public ModelManager getModelManager() { return modelManager; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    public void stop() { running = false; }
    public boolean isRunning() { return running; }

    // ---- Console (host): print the open screen, click a label, type into the focused field, close ----

    /** Draws the open screen once with the mouse outside it. */
    private GuiGraphics draw() {
        GuiGraphics g = new GuiGraphics();
        screen.render(g, -1, -1, 0f);
        return g;
    }

    private record Item(int x, int y, String text) {}

    private static String label(AbstractWidget w) { return w.getMessage().getString(); }

    /**
     * The open screen as lines, top to bottom: shown buttons as {@code [label]} ({@code [label] (off)} when
     * inactive), edit boxes as {@code label: {value}} ({@code _} marks focus), and the text drawn.
     */
    public String consoleScreen() {
        if (screen == null) return "(no screen open)";
        List<Item> items = new ArrayList<>();
        for (GuiGraphics.Text t : draw().texts) items.add(new Item(t.x(), t.y(), t.text()));
        for (AbstractWidget w : screen.children()) {
            if (!w.isShown()) continue;
            String shown = w instanceof EditBox box
                    ? label(w) + ": {" + box.m_94155_() + (w.m_93696_() ? "_" : "") + "}"
                    : "[" + label(w) + "]" + (w.active ? "" : " (off)");
            items.add(new Item(w.getX(), w.getY(), shown));
        }
        items.sort(Comparator.comparingInt(Item::y));
        StringBuilder out = new StringBuilder("== " + screen.getTitle().getString() + " (" + screen.getClass().getSimpleName() + ") ==");
        // A line is the items less than 6 px below its first one, read left to right.
        int start = 0;
        while (start < items.size()) {
            int end = start + 1;
            while (end < items.size() && items.get(end).y() - items.get(start).y() < 6) end++;
            List<Item> line = new ArrayList<>(items.subList(start, end));
            line.sort(Comparator.comparingInt(Item::x));
            out.append('\n').append(String.join("   ", line.stream().map(Item::text).toList()));
            start = end;
        }
        return out.toString();
    }

    /**
     * Clicks the n-th ("label#n", default 1) shown widget whose label is the given one (ignoring case), or
     * failing that the n-th drawn text with that label; a label that only starts a text is found last. The
     * click goes through the screen's mouseClicked at the widget's centre or the text's first pixel.
     */
    public String consoleClick(String label) {
        if (screen == null) return "(no screen open)";
        int nth = 1;
        int hash = label.lastIndexOf('#');
        if (hash > 0 && label.substring(hash + 1).matches("\\d+")) {
            nth = Integer.parseInt(label.substring(hash + 1));
            label = label.substring(0, hash);
        }
        String want = label.trim();
        List<GuiGraphics.Text> texts = draw().texts;
        for (boolean prefix : new boolean[]{false, true}) {
            List<Item> found = new ArrayList<>();
            for (AbstractWidget w : screen.children()) {
                // An inactive widget is kept with no text, so that it is reported rather than clicked.
                if (w.isShown() && matches(label(w), want, prefix))
                    found.add(new Item(w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2,
                            w.active ? label(w) : null));
            }
            if (found.isEmpty())
                for (GuiGraphics.Text t : texts)
                    if (matches(t.text(), want, prefix)) found.add(new Item(t.x() + 1, t.y() + 1, t.text()));
            if (found.size() >= nth) {
                Item at = found.get(nth - 1);
                if (at.text() == null) return "'" + want + "' is disabled";
                Screen clicked = screen;
                boolean took = clicked.mouseClicked(at.x(), at.y(), 0);
                return (took ? "clicked '" : "nothing to click at '") + at.text() + "'"
                        + (screen != clicked ? "; " + (screen == null ? "the screen closed" : "now " + screen.getTitle().getString()) : "");
            }
        }
        return "no '" + want + "' on the screen";
    }

    private static boolean matches(String text, String want, boolean prefix) {
        String t = text.trim().toLowerCase(), w = want.toLowerCase();
        return prefix ? t.startsWith(w) : t.equals(w);
    }

    /** Types the text into the focused edit box, or into the first shown one after focusing it. */
    public String consoleType(String text) {
        if (screen == null) return "(no screen open)";
        AbstractWidget target = screen.getFocused();
        if (!(target instanceof EditBox) || !target.isShown()) {
            target = null;
            for (AbstractWidget w : screen.children()) if (w instanceof EditBox && w.isShown()) { target = w; break; }
            if (target == null) return "no text field on the screen";
            screen.m_7522_(target);
        }
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
        return label(target) + ": {" + ((EditBox) target).m_94155_() + "}";
    }

    /** Presses Escape, the way a player closes a screen (a screen may close a part of itself first). */
    public String consoleClose() {
        if (screen == null) return "(no screen open)";
        screen.keyPressed(256, 0, 0);
        return screen == null ? "closed" : "still open: " + screen.getTitle().getString();
    }
}
