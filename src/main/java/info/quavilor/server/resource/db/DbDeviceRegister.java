/*
 * Registers a device for push notifications and stores it as a device object. The push service
 * registers the device info first, the subscription it returns is written onto a new or supplied
 * device, and the stage inserts that device. If the insert reports that the object already exists,
 * the device found by the subscription endpoint is overwritten instead. Other failures unregister
 * the subscription, and success ends by setting the device info cookie.
 */
package info.quavilor.server.resource.db;

import com.google.gson.JsonObject;

import info.quavilor.common.error.ObjectExists;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.DeviceInfo;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.Devices;
import info.quavilor.pluggable.types.data.DBClassField;
import info.quavilor.pluggable.types.data.ODevice;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.PushNotificationService;
import info.quavilor.server.services.TokenService;
import info.quavilor.server.stages.Stage;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class DbDeviceRegister extends AclResource {

  private final PushNotificationService pushService;

  private final Schema schema;

  private final Stage stage;

  private final Devices devices;

  @Inject
  public DbDeviceRegister(PushNotificationService pushService,
      Schema schema,
      Stage stage,
      TokenService tokenService,
      Devices devices) {
    super(tokenService);
    this.pushService = pushService;
    this.schema = schema;
    this.stage = stage;
    this.devices = devices;
  }

  @Override
  public CompletableFuture<Void> doPostAsync(Request request, Response response)
      throws RestException, IOException {
    DeviceInfo deviceInfo = request.readEntity();
    JsonObject subscription = pushService.registerDevice(deviceInfo);

    // A device sent with the request is reused so its field values are kept; without one, a fresh
    // instance of the DEVICE class is created from the schema.
    ODevice device = deviceInfo.getDevice() == null ? this.schema.getClass(Bucket.DEVICE).newInstance() : deviceInfo.getDevice();
    device.setDeviceSubscription(subscription);
    device.setDeviceOs(deviceInfo.getDeviceType().name());

    UserInfo userInfo = getUserInfo(request, response);
    CompletableFuture<OObject> insert = this.stage.insert(request,
        response,
        device.getRef(),
        device,
        userInfo);

    // handle returns a future on both the success and the update path, so the result is a future
    // of a future that thenCompose(future -> future) flattens back to one future.
    insert = insert.handle((insertedDevice, error) -> {
      if (insertedDevice != null) {
        return CompletableFuture.completedFuture(insertedDevice);
      }
      if (error.getCause() instanceof ObjectExists) {
        ODevice existingDevice = this.devices.getDeviceByEndpoint(subscription.get("endpoint").getAsString());
        if (existingDevice != null) {
          // Version.ANY lets the update overwrite the stored device whatever its version, and
          // every schema field of the new device is copied onto it.
          existingDevice.setVersion(Version.ANY);

          for (DBClassField dbClassField : device.getClassSchema().getFields()) {
            existingDevice.setValue(dbClassField, device.getValue(dbClassField));
          }
          return this.stage.update(request, response, existingDevice.getRef(), existingDevice, userInfo);
        }
      }

      // Any other error, including an existing object with no device for this endpoint,
      // unregisters the subscription just created; a failure while unregistering is attached as
      // suppressed so the original error still reaches the caller.
      RestException e = RestException.of(error);

      try {
        this.pushService.unregisterDevice(device);
      } catch (Exception ex) {
        e.addSuppressed(ex);
      }

      throw new CompletionException(e);
    }).thenCompose(future -> future);

    return insert.thenAccept(newDevice -> {
      // Legacy subscriptions get 204 with no body, all others 200 with the stored device.
      if (deviceInfo.isLegacySubscription()) {
        response.setStatus(204);
      } else {
        response.setStatus(200);
        response.sendEntity(newDevice);
      }

      this.pushService.setDeviceInfoCookie(response, (ODevice) newDevice);
    });
  }
}
