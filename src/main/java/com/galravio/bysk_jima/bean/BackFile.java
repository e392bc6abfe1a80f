package com.galravio.bysk_jima.bean;

import java.util.List;

/**
 * 录像文件查询响应
 */
public class BackFile {
    public String session;
    public List<ListFile> listFile;

    /**
     * 录像文件
     */
    public static class ListFile implements Cloneable {
        public int channel;
        public long begintime;   //开始时间(毫秒)
        public long endtime;     //结束时间(毫秒)
        public String fileName;

        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
