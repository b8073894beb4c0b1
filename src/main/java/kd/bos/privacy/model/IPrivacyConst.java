/*
 * Groups the privacy module's constants into nested interfaces: control-type codes, SQL text for
 * the scheme, mapping, encryption and masking tables, and column names for those tables. It also
 * holds global literals, task codes, masking-type codes and fuzzy-match codes. Every member is
 * implicitly public static final. The String and int members are compile-time constants that Java
 * inlines into the classes that use them, so a changed value reaches callers only when they are
 * recompiled. The SQL strings use ? placeholders bound in order. Several of them use TOP 1, which
 * limits the result to a single row.
 */
package kd.bos.privacy.model;

public interface IPrivacyConst {

    /**
     * 字段类型相关常量
     */
    interface FieldType {
        /**
         * 控件类型
         */
        String TEXT = "2005";
        /**
         * TEXT is the control type as a numeric code string and TYPE_TEXT is a type name. The two
         * are different values, so compare against whichever form the data carries.
         */
        String TYPE_TEXT = "Text";
    }

    /**
     * sql常量
     */
    interface SQL {
        /**
         * 加密算法查询语句
         */
        String Q_S_ENCRYPT_TYPE = "SELECT FENCRYPT_ALGORITHM FROM T_PRIVACY_SCHEME_ENCRYPT WHERE FSCHEME_ID = ?";
        /**
         * 脱敏算法查询语句
         */
        String Q_S_DESENSITIZE = "SELECT FPLUGIN,FDATA_CLASSIFY,FDESENSITIZE_CODE,FDESENSITIZE_TYPE FROM T_PRIVACY_SCHEME_DESENSITIZE WHERE FSCHEME_ID = ?";
        /**
         * 方案id查询语句
         */
        String Q_S_SCHEME = "SELECT FID FROM T_PRIVACY_SCHEME WHERE FDATALABEL_ID = ?";
        /**
         * 映射查询语句
         */
        String Q_S_MAPPING = "SELECT FENCRYPT_TYPE,FDESENSITIZE_CODE,FDESENSITIZE_TYPE,FDATA_CLASSIFY,FVERSION,FPLUGIN FROM T_PRIVACY_MAPPING WHERE FTABLE_NAME=? AND FFIELD_NAME=?";
        /**
         * 映射更新分类
         */
        String UP_P_MAPPING_CLASSIFY = "UPDATE T_PRIVACY_MAPPING SET FDATA_CLASSIFY=? WHERE FTABLE_NAME=? AND FFIELD_NAME=?";
        /**
         * 查询是否有加密
         */
        String Q_S_MAPPING_HASENCRYPT = "SELECT TOP 1 FENCRYPT_TYPE,FDESENSITIZE_CODE,FVERSION,FDATA_CLASSIFY FROM T_PRIVACY_MAPPING WHERE FTABLE_NAME=? AND FVERSION IS NOT NULL";
        /**
         * 插入映射语句
         */
        String IN_S_MAPPING = "INSERT INTO T_PRIVACY_MAPPING(FENTITY_NUMBER,FTABLE_NAME,FFIELD_NAME,FDATA_CLASSIFY,FENCRYPT_TYPE,FDESENSITIZE_CODE,FDESENSITIZE_TYPE,FPLUGIN,FVERSION,FID,FDBROUTER,FISLOCALE) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
        /**
         * 插入映射语句（仅含表名、字段名、分类）
         */
        String IN_S_MAPPING_FROM_META = "INSERT INTO T_PRIVACY_MAPPING(FTABLE_NAME,FFIELD_NAME,FDATA_CLASSIFY) VALUES(?,?,?)";
        /**
         * 加密算法参数查询语句
         */
        String QUERY_ENCRYPT = "SELECT top 1 C.fencrypt_table_name,C.fencrypt_field_name," +
                "C.fencrypt_field_ident,C.fencrypt_algorithm,C.fversion," +
                "C.fencrypt_entity_number " +
                "FROM T_PRIVACY_SCHEME_ENCRYPT C where  C.fencrypt_table_name=? and " +
                "C.fencrypt_field_name=? ";

        /**
         * 加密算法参数查询语句
         */
        String QUERY_ENCRYPT_NEW = "SELECT  D.fdatacenterid,D.ftenantid,D.fworksecretid,D.falgorithm," +
                "C.fencrypt_table_name,C.fencrypt_field_name,\n" +
                "C.fencrypt_field_ident,C.fencrypt_algorithm,C.fversion,C.fencrypt_entity_number " +
                "FROM T_PRIVACY_SCHEME_ENCRYPT C INNER JOIN T_PRIVACY_ENCRYPT_SCHEME D on D.FID = C.FENCRYPT_SCHEMEID " +
                "where  C.fencrypt_table_name=? and " +
                "C.fencrypt_field_name=? ";
        /**
         * 脱敏算法参数查询语句
         */
        String QUERY_DENSE = " SELECT C.fdense_field_ident,C.fdesensitize_rule, C.fdense_entity_number," +
                "C.fdensefieldlocale,C.fdesensitize_type,C.fplugin  " +
                "FROM T_PRIVACY_SCHEME_DESEN C where C.fdense_field_ident=? and C.fdense_entity_number=?" +
                " order by fdensefieldlocale desc";

        /**
         * Binds entity number first, then field identifier, then locale, which is the reverse of
         * QUERY_DENSE's first two parameters. It returns rows for the given locale together with
         * rows whose locale is a single space, empty or null. The descending sort places a set
         * locale ahead of space or empty values, so a locale-specific rule is read before a blank
         * one. Where null rows fall in that order depends on the database.
         */
        String QUERY_DENSE_BY_LOCALE = " SELECT C.fdense_field_ident,C.fdesensitize_rule, C.fdense_entity_number," +
                "C.fdensefieldlocale,C.fdesensitize_type,C.fplugin,C.fdense_field_type  " +
                "FROM T_PRIVACY_SCHEME_DESEN C where C.fdense_entity_number=? and C.fdense_field_ident=? " +
                "and (C.fdensefieldlocale = ? or (C.fdensefieldlocale =' ' or C.fdensefieldlocale is null or C.fdensefieldlocale ='')) " +
                "order by fdensefieldlocale desc";
        /**
         * 加密查询语句
         */
        String Q_S_MAPPING_TB = "select fencrypt_entity_number,fencrypt_field_ident,fencrypt_table_name,fencrypt_field_name,fencrypt_algorithm from t_privacy_scheme_encrypt where fencrypt_table_name = ?" ;
        /**
         * 算法类型
         */
        interface ALGOKEY{
            /**
             * Each value is a class name and a method name joined by a dot, kept as a plain
             * string.
             */
            String ALGO_1 = "PrivacySchemeSetting.getEncryptTypeBySchemeId";
            String ALGO_2 = "PrivacySchemeSetting.getDesensitizeSetBySchemeId";
            String ALGO_3 = "PrivacyMapping.insertMapping";
            String ALGO_4 = "PrivacyMapping.insertMapping.hasEncrypt";
            String ALGO_5 = "PrivacyMapping.getDesensitizeSetByTableName";
            String ALGO_6 = "PrivacyMapping.insertMapping";
            String ALGO_7 = "PrivacyMapping.isEncryptField";
            String ALGO_8 = "PrivacyMapping.queryDataClassify";
        }
    }

    /**
     * Each constant's value equals its own name and matches a column used in the SQL above. For
     * example, FTABLE_NAME and FFIELD_NAME are the two keys of the mapping queries.
     */
    interface TABEL {
        /**
         * 映射表
         */
        interface MAPPING {
            String FENCRYPT_TYPE = "FENCRYPT_TYPE";
            String FDESENSITIZE_RULE = "FDESENSITIZE_RULE";
            String FDESENSITIZE_TYPE = "FDESENSITIZE_TYPE";
            String FPLUGIN = "FPLUGIN";
            String FTABLE_NAME = "FTABLE_NAME";
            String FFIELD_NAME = "FFIELD_NAME";
            String FDATA_CLASSIFY = "FDATA_CLASSIFY";
            String FVERSION = "FVERSION";
            String FENTITY_NUMBER = "FENTITY_NUMBER";
            String FID = "FID";
            /**
             * FDBROUTER and FISLOCALE are the last two columns of IN_S_MAPPING and are filled by
             * its eleventh and twelfth placeholders.
             */
            String FDBROUTER = "FDBROUTER";
            String FISLOCALE = "FISLOCALE";
        }

        /**
         * 方案设置表
         */
        interface SCHEME_SETTING {
            String FDATALABEL_ID = "FDATALABEL_ID";
            String FSCHEME_ID = "FSCHEME_ID";
            String FSETTING_DESC = "FSETTING_DESC";
        }

        /**
         * 方案脱敏表
         */
        interface SCHEME_DESENSITIZE {
            String FSCHEME_ID = "FSCHEME_ID";
            String FDATA_CLASSIFY = "FDATA_CLASSIFY";
            String FDESENSITIZE_TYPE = "FDESENSITIZE_TYPE";
            String FDESENSITIZE_RULE = "FDESENSITIZE_RULE";
            String FDESENSITIZE_DESC = "FDESENSITIZE_DESC";
            String FPLUGIN = "FPLUGIN";
        }

        /**
         * 方案加密表
         */
        interface SCHEME_ENCRYPT {
            String FSCHEME_ID = "FSCHEME_ID";
            String FENCRYPT_ALGORITHM = "FENCRYPT_ALGORITHM";
            String FENCRYPT_SYS = "FENCRYPT_SYS";
            String FENCRYPT_DESC = "FENCRYPT_DESC";
        }

        /**
         * 方案表
         */
        interface SCHEME {
            /**
             * FDATALABEL_ID is the lookup key of Q_S_SCHEME, and FID is the column it returns.
             */
            String FDATALABEL_ID = "FDATALABEL_ID";
            String FID = "FID";
            String FSCHEME_NAME = "FSCHEME_NAME";
            String FSCHEME_CODE = "FSCHEME_CODE";
            String FSCHEME_DESC = "FSCHEME_DESC";
            String FVERSION = "FVERSION";
            String FUPGRADE = "FUPGRADE";
        }

        /**
         * 通用字段
         */
        interface COMMON {
            String FCREATE_BY = "FCREATE_BY";
            String FCREATE_DATE = "FCREATE_DATE";
            String FLASTUPDATE_BY = "FLASTUPDATE_BY";
            String FLASTUPDATE_DATE = "FLASTUPDATE_DATE";
        }
    }

    interface GLOBAL {

        /**
         * ZERO is the string "0", not a number, so compare it with equals against string values.
         */
        String ZERO = "0";
        String COLON = ":";
        String REDIS_KEY = "PRIVACY";
        String SYSTEM = "SYSTEM";
        String CUSTOM = "CUSTOM";
        String QT = "QT";
        /**
         * FL has the same value as DESENSITIZE_Type.FirstLast, so a value equal to one also equals
         * the other.
         */
        String FL = "FL";
        String GD ="GD";
        String TP = "TP";
        String IDCARD = "IDCARD";
        String NM = "NM";
        String BC = "BC";
        String FOLLOW = "FOLLOW";
        int QUERY_SIZE = 5000;
        int QUERY_BATCH = 1000 ;
        int REPEAT_LIMIT = 1;
        String NO_ENCRYPT_TYPE = "NOENCRYPTTYPE";
        /**
         * 脱敏规则固定值
         */
        String DESENSITIZATION_RULE_REGULAR = "0";


        /**
         * Status codes run from 0 to 5 with no gaps and are plain ints compared by value.
         */
        interface TASKSTATUS {

            int NOSTART = 0;

            int WAIT = 1;

            int START = 2;

            int COMPLETE = 3;

            int FAIL = 4;

            int MAKEUPFOR = 5;
        }

        /**
         * Task types start at 1, so 0 matches none of them.
         */
        interface TASKTYPE {
            int ENCODE = 1;
            int DECODE = 2;
            int EXCHANGE = 3;
        }
    }

    interface DESENSITIZE_Type {
        String FirstLast = "FL";//提取首尾内容
        String ALLDesensitize = "AD";//脱敏全部内容
        String PluginDesensitize = "PD";//通过插件脱敏
    }

    /**
     * These codes are boxed Integer constants, not compile-time ints, so compare them with equals
     * or unbox them first. Autoboxed values 1 to 5 fall inside the Integer cache, so == between
     * them can appear to work. It fails for Integer objects created any other way.
     */
    interface FUZZYTYPE {


        Integer EQUALS = 1;
        Integer LIKE = 2;
        Integer NOTLIKE = 3;
        Integer LEFTLIKE = 4;
        Integer RIGHTLIKE = 5;
    }

}
