package com.fenraro.work
