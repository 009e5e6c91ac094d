package com.welneto.mixin;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The mixin config lists every mixin once, and every listed mixin's target is there. */
class MixinConfigTest {

    private static final String PACKAGE = "com.welneto.mixin";

    /** @Mixin and @Pseudo are kept in the class file only, so they are read with ASM. */
    private static ClassNode node(String name) throws Exception {
        try (InputStream in = MixinConfigTest.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            assertNotNull(in, name);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return node;
        }
    }

    private static AnnotationNode annotation(ClassNode node, String descriptor) {
        if (node.invisibleAnnotations != null)
            for (AnnotationNode a : node.invisibleAnnotations) if (a.desc.equals(descriptor)) return a;
        return null;
    }

    @Test
    void everyMixinListedOnceAndTargetsExist() throws Exception {
        JsonObject config;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("bks_invaders.mixins.json")) {
            assertNotNull(in, "bks_invaders.mixins.json");
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        assertEquals(PACKAGE, config.get("package").getAsString());
        List<String> listed = new ArrayList<>();
        for (String list : new String[] { "mixins", "client", "server" })
            if (config.has(list)) for (JsonElement e : config.getAsJsonArray(list)) listed.add(e.getAsString());

        Set<String> annotated = new HashSet<>();
        try (Stream<Path> files = Files.list(Path.of("src/main/java/com/welneto/mixin"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String simple = file.getFileName().toString().replace(".java", "");
                if (annotation(node(PACKAGE + "." + simple), "Lorg/spongepowered/asm/mixin/Mixin;") != null) annotated.add(simple);
            }
        }
        for (String name : annotated)
            assertEquals(1, listed.stream().filter(name::equals).count(), name + " listed once");
        assertEquals(annotated, new HashSet<>(listed), "listed = annotated");

        for (String name : listed) {
            Class.forName(PACKAGE + "." + name, false, getClass().getClassLoader());
            ClassNode node = node(PACKAGE + "." + name);
            AnnotationNode mixin = annotation(node, "Lorg/spongepowered/asm/mixin/Mixin;");
            boolean pseudo = annotation(node, "Lorg/spongepowered/asm/mixin/Pseudo;") != null;
            List<String> targets = new ArrayList<>();
            for (int i = 0; i < mixin.values.size(); i += 2) {
                Object value = mixin.values.get(i + 1);
                if (mixin.values.get(i).equals("value"))
                    for (Object t : (List<?>) value) targets.add(((Type) t).getClassName());
                else if (mixin.values.get(i).equals("targets") && !pseudo)
                    for (Object t : (List<?>) value) targets.add(((String) t).replace('/', '.'));
            }
            assertTrue(pseudo || !targets.isEmpty(), name + " names a target");
            for (String target : targets) Class.forName(target, false, getClass().getClassLoader());
        }
    }

    @Test
    void terrainBoundsAnswerTheWidenedBox() throws Exception {
        TerrainBoundsMixin piece = new TerrainBoundsMixin() {};
        Method answer = TerrainBoundsMixin.class.getDeclaredMethod("bks$answerTerrainBounds", CallbackInfoReturnable.class);
        answer.setAccessible(true);
        BoundingBox own = new BoundingBox(0, 60, 0, 15, 70, 15);
        BoundingBox wide = new BoundingBox(-12, 50, -12, 27, 70, 27);

        CallbackInfoReturnable<BoundingBox> before = new CallbackInfoReturnable<>("m_73547_", true, own);
        answer.invoke(piece, before);
        assertSame(own, before.getReturnValue());

        piece.bks$setTerrainBounds(wide);
        CallbackInfoReturnable<BoundingBox> after = new CallbackInfoReturnable<>("m_73547_", true, own);
        answer.invoke(piece, after);
        assertSame(wide, after.getReturnValue());
    }
}
