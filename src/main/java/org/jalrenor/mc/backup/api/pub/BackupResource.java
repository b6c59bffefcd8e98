/*
 * Serves two admin-only PUT endpoints that write a backup into, or restore one from, the backup
 * directory of the environment's file system layout. Each request first checks the caller's
 * current authentication for admin rights, then hands that directory to the export or import
 * service. Success answers with 204 and no body.
 */
package org.jalrenor.mc.backup.api.pub;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.backup.ExportException;
import org.jalrenor.mc.backup.ExportService;
import org.jalrenor.mc.backup.ImportException;
import org.jalrenor.mc.backup.ImportService;
import org.jalrenor.mc.environment.EnvironmentProvider;
import org.jalrenor.mc.servercommon.api.ResponseStatus;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.springframework.security.core.context.SecurityContextHolder;

@Slf4j
@Path("{version:v1}/system/backup")
public class BackupResource {
    private final ImportService importService;
    private final ExportService exportService;
    private final AuthorizationService authorizationService;

    @Inject
    BackupResource(ImportService importService, ExportService exportService, AuthorizationService authorizationService) {
        this.importService = importService;
        this.exportService = exportService;
        this.authorizationService = authorizationService;
    }

    @PUT
    @Path("export")
    @ResponseStatus(Response.Status.NO_CONTENT)
    public void executeExport() {
        // The admin check comes before the directory is resolved or any export starts.
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        try {
            exportService.exportInto(EnvironmentProvider.getInstance().getJfmcFileSystem().getLayout().var().backup());
        } catch (ExportException e) {
            // Export failures surface as a server error, with the cause wrapped.
            throw new InternalServerErrorException(e);
        }
    }

    @PUT
    @Path("import")
    @ResponseStatus(Response.Status.NO_CONTENT)
    public void executeImport() {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        try {
            importService.importFrom(EnvironmentProvider.getInstance().getJfmcFileSystem().getLayout().var().backup());
        } catch (ImportException e) {
            // Import failures are reported as the client's fault, and the exception message goes
            // back in the 400 response.
            throw new BadRequestException(e.getMessage(), e);
        }
    }
}
