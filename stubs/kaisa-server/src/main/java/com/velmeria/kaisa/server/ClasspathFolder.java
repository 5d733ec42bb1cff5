// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Список файлов одной папки в classpath (каталог target/classes или jar) и классы пакета
 */
public class ClasspathFolder {

    /**
     * Имена ресурсов вида folder/имя с окончанием suffix (без вложенных папок), по алфавиту
     *
     * @param folder папка в classpath, например "data"
     * @param suffix окончание имени, например ".json"
     */
    public static TreeSet<String> list(String folder, String suffix) throws IOException {
        TreeSet<String> names = new TreeSet<>();
        Enumeration<URL> urls = ClasspathFolder.class.getClassLoader().getResources(folder);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if (url.getProtocol().equals("file")) {
                File[] files;
                try {
                    files = new File(url.toURI()).listFiles();
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() && file.getName().endsWith(suffix)) {
                            names.add(folder + "/" + file.getName());
                        }
                    }
                }
            } else if (url.getProtocol().equals("jar")) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith(folder + "/") && name.endsWith(suffix) && name.indexOf('/', folder.length() + 1) < 0) {
                            names.add(name);
                        }
                    }
                }
            }
        }
        return names;
    }

    /**
     * Экземпляры классов пакета (без вложенных классов), реализующих type: открытых, с конструктором без параметров
     */
    public static <T> List<T> instances(String packageName, Class<T> type) throws Exception {
        List<T> instances = new ArrayList<>();
        for (String name : list(packageName.replace('.', '/'), ".class")) {
            if (!name.contains("$")) {
                Class<?> found = Class.forName(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
                if (type.isAssignableFrom(found) && !Modifier.isAbstract(found.getModifiers())) {
                    instances.add(type.cast(found.getDeclaredConstructor().newInstance()));
                }
            }
        }
        return instances;
    }
}
