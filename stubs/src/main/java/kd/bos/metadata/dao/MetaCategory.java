// Stand-in for the host platform's enum: the kind of metadata to read.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
