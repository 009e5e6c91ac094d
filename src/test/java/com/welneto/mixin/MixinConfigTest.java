/*
 * Reads the mixin config and checks that its listed names are exactly the classes in the mixin
 * source folder that carry @Mixin, each listed once. For each listed mixin it then checks that its
 * targets load, and that the methods, @At targets and @Shadow members it names exist in the first
 * target or its superclasses. Class files are read with ASM from the test classpath. A separate
 * test calls one mixin's handler reflectively to see its bounds swap.
 */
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
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The mixin config lists every mixin once, and every listed mixin's target is there. */
class MixinConfigTest {

    private static final String PACKAGE = "com.welneto.mixin";

    /** @Mixin and @Pseudo are kept in the class file only, so they are read with ASM. */
    private static ClassNode node(String name) throws Exception {
        // Loads the compiled class from the test classpath by its resource path, so a source file
        // with no matching class fails here with its name.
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
        // Names from all three arrays go into one list, keeping duplicates so the count check
        // below can see them; an absent array is skipped.
        for (String list : new String[] { "mixins", "client", "server" })
            if (config.has(list)) for (JsonElement e : config.getAsJsonArray(list)) listed.add(e.getAsString());

        Set<String> annotated = new HashSet<>();
        // The path is relative to the working directory, so the test needs to run from the project
        // root.
        try (Stream<Path> files = Files.list(Path.of("src/main/java/com/welneto/mixin"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Each file's name minus .java is taken as a class in the package; only those
                // whose class carries @Mixin count.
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
            // ASM keeps annotation values as a flat list of alternating name and value, hence the
            // step of two; class literals under value arrive as Type objects, and string targets
            // arrive as internal or dotted names, skipped for a @Pseudo mixin.
            for (int i = 0; i < mixin.values.size(); i += 2) {
                Object value = mixin.values.get(i + 1);
                if (mixin.values.get(i).equals("value"))
                    for (Object t : (List<?>) value) targets.add(((Type) t).getClassName());
                else if (mixin.values.get(i).equals("targets") && !pseudo)
                    for (Object t : (List<?>) value) targets.add(((String) t).replace('/', '.'));
            }
            assertTrue(pseudo || !targets.isEmpty(), name + " names a target");
            for (String target : targets) Class.forName(target, false, getClass().getClassLoader());
            // Member checks run only against the first target and are skipped for @Pseudo mixins.
            if (!pseudo) membersExist(node, targets.get(0));
        }
    }

    /** Every method an injector names, every member its @At names as target, and every @Shadow exist in the target. */
    private static void membersExist(ClassNode mixin, String target) throws Exception {
        for (MethodNode m : mixin.methods) {
            List<AnnotationNode> found = new ArrayList<>();
            // Nested annotations are gathered too, so an @At inside an injector annotation is
            // checked alongside it.
            nested(m.visibleAnnotations, found);
            nested(m.invisibleAnnotations, found);
            for (AnnotationNode a : found) {
                if (a.desc.endsWith("/Shadow;")) assertTrue(has(target, m.name + m.desc), mixin.name + " shadows " + m.name);
                for (int i = 0; a.values != null && i < a.values.size(); i += 2) {
                    Object v = a.values.get(i + 1);
                    if (a.values.get(i).equals("method"))
                        for (Object s : (List<?>) v) assertTrue(has(target, (String) s), mixin.name + " injects into " + s);
                    // An @At target reads Lowner;member: for Lnet/a/B;run()V the owner is net/a/B
                    // and the member run()V.
                    if (a.values.get(i).equals("target") && a.desc.endsWith("/At;")) {
                        String t = (String) v;
                        assertTrue(has(t.substring(1, t.indexOf(';')), t.substring(t.indexOf(';') + 1)), mixin.name + " targets " + t);
                    }
                }
            }
        }
        for (FieldNode f : mixin.fields) {
            List<AnnotationNode> found = new ArrayList<>();
            nested(f.visibleAnnotations, found);
            nested(f.invisibleAnnotations, found);
            if (found.stream().anyMatch(a -> a.desc.endsWith("/Shadow;"))) assertTrue(has(target, f.name), mixin.name + " shadows " + f.name);
        }
    }

    /**
     * Walks annotation values depth first, collecting each annotation node and descending into its
     * values and into any lists.
     */
    private static void nested(Object value, List<AnnotationNode> out) {
        if (value instanceof AnnotationNode a) {
            out.add(a);
            if (a.values != null) nested(a.values, out);
        } else if (value instanceof List<?> list) for (Object o : list) nested(o, out);
    }

    /** A field or method (a name, or a name and descriptor) of the class or a super class. */
    private static boolean has(String owner, String member) throws Exception {
        // A member with no parenthesis is a bare name matching any method or field of that name;
        // one with a descriptor matches only a method with exactly that descriptor.
        int paren = member.indexOf('(');
        String name = paren < 0 ? member : member.substring(0, paren), desc = paren < 0 ? null : member.substring(paren);
        // Follows the superclass chain only, not interfaces, and stops at null or at the first
        // class under java/.
        for (String c = owner.replace('.', '/'); c != null && !c.startsWith("java/"); ) {
            ClassNode n = node(c.replace('/', '.'));
            for (MethodNode m : n.methods) if (m.name.equals(name) && (desc == null || m.desc.equals(desc))) return true;
            if (desc == null) for (FieldNode f : n.fields) if (f.name.equals(name)) return true;
            c = n.superName;
        }
        return false;
    }

    @Test
    void terrainBoundsAnswerTheWidenedBox() throws Exception {
        TerrainBoundsMixin piece = new TerrainBoundsMixin() {};
        Method answer = TerrainBoundsMixin.class.getDeclaredMethod("bks$answerTerrainBounds", CallbackInfoReturnable.class);
        answer.setAccessible(true);
        BoundingBox own = new BoundingBox(0, 60, 0, 15, 70, 15);
        BoundingBox wide = new BoundingBox(-12, 50, -12, 27, 70, 27);

        // The callback starts with own as its return value; before any bounds are set, the handler
        // must leave that same instance in place.
        CallbackInfoReturnable<BoundingBox> before = new CallbackInfoReturnable<>("m_73547_", true, own);
        answer.invoke(piece, before);
        assertSame(own, before.getReturnValue());

        // After bounds are set, the handler must replace the return value with that exact box,
        // here 12 blocks wider on each horizontal side and 10 lower than own.
        piece.bks$setTerrainBounds(wide);
        CallbackInfoReturnable<BoundingBox> after = new CallbackInfoReturnable<>("m_73547_", true, own);
        answer.invoke(piece, after);
        assertSame(wide, after.getReturnValue());
    }
}
