/*
 * Registers the backup services and facades with HK2 as singletons, and binds BackupEncryptorImpl
 * under the BackupEncryptor interface so the services' injected constructors receive it.
 */
package org.jalrenor.mc.backup;

import jakarta.inject.Singleton;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.jalrenor.mc.jdbc.repositories.ExportFacade;
import org.jalrenor.mc.jdbc.repositories.ImportFacade;

public class BackupFeatureBinder extends AbstractBinder {

    @Override
    protected void configure() {
        bindAsContract(ImportService.class).in(Singleton.class);
        bindAsContract(ImportFacade.class).in(Singleton.class);
        bindAsContract(ExportService.class).in(Singleton.class);
        bindAsContract(ExportFacade.class).in(Singleton.class);
        bind(BackupEncryptorImpl.class).to(BackupEncryptor.class).in(Singleton.class);
    }

}
