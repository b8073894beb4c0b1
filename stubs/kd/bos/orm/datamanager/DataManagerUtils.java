/*
 * Stand-in for the host platform's DataManagerUtils: derives the DB tables of an entity type from
 * its properties. The type's table (its alias) holds its primary key and the columns (aliases) of
 * its simple properties, by table group; each entry's table is a child table holding a column
 * named like the parent table's primary key; multilingual properties go to the <table>_l child
 * table (fpkid, that parent key column, flocaleid and one column per property), whose row type has
 * the entity type as its parent.
 */
package kd.bos.orm.datamanager;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataRelation;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.database.DbMetadataTableCollection;
import kd.bos.dataentity.metadata.database.EntityTypeMapHelper;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.dataentity.DataManagerImplement;
import kd.bos.orm.dataentity.DatabaseHelper;

public class DataManagerUtils {

	public static IDataManager getDataManager(IDataEntityType type) {
		DbMetadataTableCollection tables = new DbMetadataTableCollection();
		DbMetadataTable table = buildTable(type, null, tables);
		return new DataManagerImplement(table.getDataEntityTypeMap(), new DatabaseHelper(tables));
	}

	private static DbMetadataTable buildTable(IDataEntityType type, DbMetadataTable parent,
			DbMetadataTableCollection tables) {
		DbMetadataTable table = new DbMetadataTable(type.getAlias());
		table.setDataEntityTypeMap(new EntityTypeMapHelper(type, table));
		tables.add(table);
		ISimpleProperty pk = type.getPrimaryKey();
		if (pk != null) {
			DbMetadataColumn pkColumn = column(pk);
			table.addColumn("", pkColumn);
			table.setPrimaryKey(pkColumn);
		}
		if (parent != null) {
			DbMetadataColumn parentPk = parent.getPrimaryKey();
			DbMetadataColumn link = table.getColumn(parentPk.getName());
			if (link == null) {
				link = new DbMetadataColumn(parentPk.getName(), parentPk.getClrType(), parentPk.getDbType());
				table.addColumn("", link);
			}
			table.setParentRelation(new DbMetadataRelation(parent, link));
		}
		List<IDataEntityProperty> localeProps = new ArrayList<>();
		List<ICollectionProperty> entries = new ArrayList<>();
		for (IDataEntityProperty p : type.getProperties()) {
			if (p == pk) {
				continue;
			}
			if (p instanceof ICollectionProperty) {
				entries.add((ICollectionProperty) p);
			} else if (p instanceof ILocaleProperty) {
				localeProps.add(p);
			} else if (p.getAlias() != null && !p.getAlias().isEmpty()) {
				table.addColumn(p.getTableGroup(), column(p));
			}
		}
		if (!localeProps.isEmpty()) {
			DynamicObjectType localeType = new DynamicObjectType(type.getName() + "_l", type.getAlias() + "_l");
			localeType.setParent(type);
			localeType.setPrimaryKey(new DynamicProperty("pkid", "fpkid", String.class));
			localeType.addProperty(new DynamicProperty("localeId", "flocaleid", String.class));
			for (IDataEntityProperty p : localeProps) {
				localeType.addProperty(new DynamicProperty(p.getName(), p.getAlias(), String.class));
			}
			buildTable(localeType, table, tables);
		}
		for (ICollectionProperty entry : entries) {
			buildTable(entry.getItemType(), table, tables);
		}
		return table;
	}

	/**
	 * A column named by the property's alias; a base data property holds the referenced record's
	 * id.
	 */
	private static DbMetadataColumn column(IDataEntityProperty p) {
		Class<?> type = p instanceof DynamicProperty ? ((DynamicProperty) p).getPropertyType() : String.class;
		if (DynamicObject.class.isAssignableFrom(type)) {
			type = Long.class;
		}
		int dbType;
		if (type == Long.class || type == long.class) {
			dbType = Types.BIGINT;
		} else if (type == Integer.class || type == int.class) {
			dbType = Types.INTEGER;
		} else if (type == BigDecimal.class) {
			dbType = Types.DECIMAL;
		} else if (Date.class.isAssignableFrom(type)) {
			dbType = Types.TIMESTAMP;
		} else if (type == Boolean.class || type == boolean.class) {
			dbType = Types.BOOLEAN;
		} else if (ILocaleString.class.isAssignableFrom(type)) {
			dbType = Types.NVARCHAR;
		} else if (type == String.class) {
			dbType = Types.VARCHAR;
		} else {
			dbType = Types.OTHER;
		}
		return new DbMetadataColumn(p.getAlias(), type, dbType);
	}
}
