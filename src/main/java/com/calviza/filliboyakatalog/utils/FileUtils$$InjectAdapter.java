package com.calviza.filliboyakatalog.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding from the dagger file to the class for constructor injection.
 */
public final class FileUtils$$InjectAdapter extends Binding<FileUtils> implements Provider<FileUtils> {
    public FileUtils$$InjectAdapter() {
        // No dependencies, so there is nothing to attach and no members to inject.
        super("com.calviza.filliboyakatalog.utils.FileUtils", "members/com.calviza.filliboyakatalog.utils.FileUtils", true, FileUtils.class);
    }

    @Override
    public FileUtils get() {
        return new FileUtils();
    }
}
