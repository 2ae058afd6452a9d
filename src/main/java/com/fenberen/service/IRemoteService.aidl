package com.fenberen.service;

interface IRemoteService {
    int getPid();
    String getName();
}
