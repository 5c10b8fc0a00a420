package com.drarono.ipcamera_ctrl
