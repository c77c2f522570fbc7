/*
 * Guice module that supplies the current login session, and that session's database and record
 * DAO. configure stays empty because every binding comes from a provider method. None of the
 * providers is scoped, so each injection calls LoginLogic.getSession() anew and gets whatever
 * session is current at that moment.
 */
package com.peldenia.keeperdesktop.platform;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.db.Database;
import com.peldenia.keeperdesktop.db.RecordDAO;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

public class PlatformModule extends AbstractModule {

    @Override
    protected void configure() {
    }

    @Provides
    public Database getDatabase() {
        return LoginLogic.getSession().getDatabase();
    }

    @Provides
    public RecordDAO getRecordsDAO() {
        return LoginLogic.getSession().getRecordDAO();
    }

    @Provides
    public KeeperSession getSession() {
        return LoginLogic.getSession();
    }

}
