package com.alnomex.evgenie;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric keeps one class loader for the tests of a run, so the app's singletons (the database,
 * caches, controllers) would outlive the test that made them. Each app test calls reset() first:
 * every "instance" singleton of the app is dropped after each test (@After) and the app's data folder
 * (databases, files, shared preferences) is emptied, so that the next test's Application starts anew.
 */
public final class TestSupport {

    private static List<String> appClasses;

    private TestSupport() {
    }

    public static void reset() throws Exception {
        if (appClasses == null) {
            String self = "com/alnomex/evgenie/EvgenieApplication.class";
            Path classes = Paths.get(ClassLoader.getSystemResource(self).toURI()).getParent().getParent().getParent().getParent();
            try (Stream<Path> files = Files.walk(classes.resolve("com/alnomex"))) {
                appClasses = files.map(p -> classes.relativize(p).toString())
                        .filter(n -> n.endsWith(".class"))
                        .map(n -> n.substring(0, n.length() - 6).replace(File.separatorChar, '.'))
                        .collect(Collectors.toList());
            }
        }
        Path data = RuntimeEnvironment.getApplication().getFilesDir().getParentFile().toPath();
        try (Stream<Path> files = Files.walk(data)) {
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(data)).forEach(p -> p.toFile().delete());
        }
        ClassLoader loader = TestSupport.class.getClassLoader();
        for (String name : appClasses) {
            Class<?> type = Class.forName(name, false, loader);
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()
                        && (field.getName().equals("instance") || field.getName().equals("databaseFactory"))) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
