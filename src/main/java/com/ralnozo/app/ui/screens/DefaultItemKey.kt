package com.ralnozo.app.ui.screens
