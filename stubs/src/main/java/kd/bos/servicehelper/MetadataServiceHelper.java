// Stand-in for the host platform's class: the deployed metadata of forms, from standin.Metadata.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Metadata;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String number) {
        return Metadata.entity(number);
    }
}
